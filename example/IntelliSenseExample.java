/*
 * Shows a frame holding one 20-column text field served by the shared completion listener, with
 * the command-line arguments as its phrases.
 */
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.garvalio.intellisense.IntellisenseTextComponentListener;

/** Opens a text field served by the shared listener; the command-line words are its phrases. */
public class IntelliSenseExample {

	public static void main( final String[] args ){
		// Swing components are built and shown on the Event Dispatch Thread, so all setup runs
		// inside invokeLater.
		SwingUtilities.invokeLater( new Runnable(){
			public void run(){
				JFrame frame = new JFrame( "IntelliSense example" );
				frame.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
				JTextField field = new JTextField( 20 );
				IntellisenseTextComponentListener listener = IntellisenseTextComponentListener.getSharedInstance();
				listener.setServicedComponent( field );
				listener.addPhrases( args );
				frame.getContentPane().add( field );
				frame.pack();
				frame.setVisible( true );
			}
		} );
	}
}
