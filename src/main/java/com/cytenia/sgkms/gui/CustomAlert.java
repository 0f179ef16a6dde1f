package com.cytenia.sgkms.gui;

import java.io.PrintWriter;
import java.io.StringWriter;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

/**
 * An Alert that adds a Yes/No/Cancel confirmation and an error alert showing an exception's stack
 * trace. Callers compare the chosen button with YES and NO by identity.
 */
public class CustomAlert extends Alert {

    public enum AlertType {
        /**
         * Its only value selects the Yes/No/Cancel constructor.
         */
        YESNOCANCEL
    }

    /**
     * These are the same instances as ButtonType.YES and NO, so identity checks against either
     * name match.
     */
    public static final ButtonType YES = ButtonType.YES;
    public static final ButtonType NO = ButtonType.NO;

    /**
     * A confirmation with Yes, No and Cancel; closing the window chooses Cancel.
     */
    public CustomAlert(CustomAlert.AlertType type, String title, String header, String content) {
        // The type argument only picks this overload; the alert is always a CONFIRMATION.
        super(Alert.AlertType.CONFIRMATION, content, YES, NO, ButtonType.CANCEL);
        setTitle(title);
        setHeaderText(header);
    }

    public CustomAlert(Alert.AlertType type, String title, String header, String content) {
        super(type, content);
        setTitle(title);
        setHeaderText(header);
    }

    /**
     * An error alert whose expandable area shows the exception's stack trace.
     */
    public CustomAlert(String title, String header, String content, Throwable ex) {
        this(Alert.AlertType.ERROR, title, header, content);

        StringWriter stackTrace = new StringWriter();
        // The full trace, with causes, is captured as text for the text area.
        ex.printStackTrace(new PrintWriter(stackTrace));

        TextArea textArea = new TextArea(stackTrace.toString());
        textArea.setEditable(false);
        textArea.setWrapText(true);
        // Unbounded maximum sizes let the area fill the dialog when it is expanded.
        textArea.setMaxWidth(Double.MAX_VALUE);
        textArea.setMaxHeight(Double.MAX_VALUE);
        GridPane.setVgrow(textArea, Priority.ALWAYS);
        GridPane.setHgrow(textArea, Priority.ALWAYS);

        GridPane expContent = new GridPane();
        expContent.setMaxWidth(Double.MAX_VALUE);
        // The exception's class name sits in row 0, above the trace.
        expContent.add(new Label(ex.getClass().getName()), 0, 0);
        expContent.add(textArea, 0, 1);
        getDialogPane().setExpandableContent(expContent);
    }
}
