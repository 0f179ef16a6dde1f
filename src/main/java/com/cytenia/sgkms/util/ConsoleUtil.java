/*
 * Prompts the user for text, yes/no answers and passwords, and shows messages, choosing a channel
 * on each call. It uses the system console when one is attached, Swing JOptionPane dialogs when
 * there is no console but a display is available, and otherwise logs at FATAL and throws an Error.
 * An optional error message comes before the prompt: on the console it goes to standard error, and
 * in a dialog it is put into an HTML label above the caption. The methods are static and share no
 * state.
 */
package com.cytenia.sgkms.util;

import com.cytenia.sgkms.ResourceManager;

import java.awt.GraphicsEnvironment;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConsoleUtil {
	private static final Logger logger = LogManager.getLogger();

	public static String requestString(String captionMsg,String errMsg) {

		if (System.console()!=null) {
			if (errMsg!=null) {
				System.err.println(errMsg);
				System.err.print("\n    ");
			}

			System.out.print(captionMsg);
			
			// Console.readLine returns null at end of input, so callers can receive null here.
			return System.console().readLine();
		}else if (!GraphicsEnvironment.isHeadless()){
			logger.log(Level.WARN, ResourceManager.getString("log.error.not_console"));
			if (errMsg!=null)
				captionMsg = "<html>"+errMsg+"<br/><br/>   "+captionMsg+"</html>";
			// showInputDialog returns null when the user cancels or closes the dialog.
			return JOptionPane.showInputDialog(null,captionMsg ,ResourceManager.getString("info.dialog.input.title") , JOptionPane.QUESTION_MESSAGE);
		}else {
			logger.log(Level.FATAL, ResourceManager.getString("log.error.not_console.pwd"));
			throw new Error(ResourceManager.getString("log.error.not_console.pwd"));
		}
	}
	
	/**
	 * On the console the raw reply is returned without normalising it, or null after three empty
	 * replies. In a dialog the result is always either "YES" or "NO".
	 */
	public static String showConfirm(String captionMsg,String errMsg,boolean confirm) {

		if (System.console()!=null) {
			int tryies=0;
			String resp=null;
			if (errMsg!=null) {
				System.err.println(errMsg);
				System.err.print("\n    ");
			}
			// The prompt repeats while the reply is null or empty, at most three times: replies of
			// empty, empty and "y" return "y" on the third try, and three empty replies return
			// null.
			do {
				System.out.print(captionMsg + ResourceManager.getString("label.console.yesno"));
				resp = System.console().readLine();
				tryies++;
			}while ((resp == null || resp.isEmpty()) && tryies<3);
			
			if (resp == null || resp.isEmpty())
				return null;
			
			return resp;
		}else if (!GraphicsEnvironment.isHeadless()){
			logger.log(Level.WARN, ResourceManager.getString("log.error.not_console"));
			if (errMsg!=null)
				captionMsg = "<html>"+errMsg+"<br/><br/>   "+captionMsg+"</html>";	
			// Closing the dialog gives CLOSED_OPTION, which is not YES_OPTION, so it yields "NO".
			if (JOptionPane.showConfirmDialog(null,captionMsg ,ResourceManager.getString("info.dialog.input.title") , JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)==JOptionPane.YES_OPTION)
				return "YES";
			else
				return "NO";
		}else {
			logger.log(Level.FATAL, ResourceManager.getString("log.error.not_console.pwd"));
			throw new Error(ResourceManager.getString("log.error.not_console.pwd"));
		}
	}
	/**
	 * Shows a message to the user by console or dialog (on the console, error messages are written to the error stream).
	 * @param msg
	 * @param type One of JOptionPane.ERROR_MESSAGE or other value for info message .
	 */
	public static void showMessage(String msg,int type) {
		if (System.console()!=null) {

			// Only ERROR_MESSAGE goes to standard error on the console; in a dialog the type is
			// passed straight through as the message type.
			if (type==JOptionPane.ERROR_MESSAGE)
				System.err.println(msg);
			else
				System.out.println(msg);
		}else if (!GraphicsEnvironment.isHeadless()){
			JOptionPane.showMessageDialog(null, msg, "sg-kms", type);
		}else {
			logger.log(Level.FATAL, ResourceManager.getString("log.error.notc_console.output"));
			throw new Error(ResourceManager.getString("log.error.notc_console.output"));
		}
	}
	/**
	 * Returns a char array rather than a String, taken from Console.readPassword or
	 * JPasswordField.getPassword.
	 */
	public static char[] requestPassword(String msg,String errMsg) {
		
		if (System.console()!=null) {
			if (errMsg!=null) {
				System.err.println(errMsg);
				System.err.print("\n    ");
			}
			System.out.print(msg);
			// readPassword reads without echoing the typed characters and returns null at end of
			// input.
			return System.console().readPassword(); 
		}else if (!GraphicsEnvironment.isHeadless()){
			logger.log(Level.WARN, ResourceManager.getString("log.error.not_console"));
			if (errMsg!=null) {
				msg = "<html>"+errMsg+"<br><br>   "+msg+"</html>";
			}
			JPanel panel = new JPanel();
			JLabel label = new JLabel(msg);
			// The 16 is the field's display width in columns, not a limit on length.
			JPasswordField pass = new JPasswordField(16);
			String[] options = new String[]{"OK", "Cancel"};
			panel.add(label);panel.add(pass);
			int option = JOptionPane.showOptionDialog(null, panel, ResourceManager.getString("info.dialog.input.pwd.title"),
		                         JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE,
		                         null, options, options[0]);
			// Option 0 is the index of "OK" in options; Cancel gives 1 and closing the dialog
			// gives -1, and both fall through.
			if(option == 0) {
				return pass.getPassword();
			}
			// On cancel the method returns a one-element array holding the NUL character, not null
			// or an empty array.
			return new char[] {0x0};
		}else {
			logger.log(Level.FATAL, ResourceManager.getString("log.error.not_console.pwd"));
			throw new Error(ResourceManager.getString("log.error.not_console.pwd"));
		}
	}
}
