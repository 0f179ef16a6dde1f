/*
 * Creates opacity animations for a given node and returns them without playing them, so the caller
 * decides when to start them.
 */
package com.cytenia.sgkms.gui;

import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.scene.Node;
import javafx.util.Duration;

public class EffectFactory {
    /**
     * Discrete key frames switch the node fully off at half a second and back on at one second;
     * three cycles give three blinks over three seconds.
     */
    public static Timeline createBlinker(Node node) {
        Timeline blink = new Timeline(
          new KeyFrame(Duration.seconds(0), new KeyValue(node.opacityProperty(), 1, Interpolator.DISCRETE)),
          new KeyFrame(Duration.seconds(0.5), new KeyValue(node.opacityProperty(), 0, Interpolator.DISCRETE)),
          new KeyFrame(Duration.seconds(1), new KeyValue(node.opacityProperty(), 1, Interpolator.DISCRETE))
        );
        blink.setCycleCount(3);
        return blink;
    }
    
    public static FadeTransition createFader(Node node) {
        FadeTransition fade = new FadeTransition(Duration.seconds(5),node);

        fade.setFromValue(1.0);
        fade.setToValue(0.0);
        
        return fade;
    }
}
