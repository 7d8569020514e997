/*
 * Exercises the completion listener against a real, visible JFrame: synthetic key and mouse events
 * are dispatched on the Event Dispatch Thread, and each test then reads back the popup's JList,
 * the listener's phrase array and the field text. Each test starts from a fresh frame with two
 * text fields, of which only the NORTH one is serviced, and the five phrases added in showFrame.
 * disposeFrame hides the popup and disposes the frame. The helpers wrap every event in
 * invokeAndWait, so each event is fully handled before the next assertion runs.
 */
package org.garvalio.intellisense;

import static org.junit.Assert.*;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Drives the listener through a shown frame, as a caller attaches it; needs a display (Xvfb). */
public class IntellisenseTextComponentListenerTest {

	private JFrame frame;
	private JTextField field;
	private JTextField other;
	private IntellisenseTextComponentListener listener;

	@Before
	public void showFrame() throws Exception {
		// The second field, other, is not serviced; it exists so focus can be moved away from the
		// serviced one.
		onEdt( () -> {
			frame = new JFrame();
			field = new JTextField( 20 );
			other = new JTextField( 20 );
			frame.getContentPane().add( field, BorderLayout.NORTH );
			frame.getContentPane().add( other, BorderLayout.SOUTH );
			frame.setSize( 400, 400 );
			frame.setVisible( true );
			listener = new IntellisenseTextComponentListener();
			listener.setServicedComponent( field );
			listener.addPhrases( new String[]{ "helicopter", "hello", "help", "Hex", "world" } );
		} );
	}

	@After
	public void disposeFrame() throws Exception {
		onEdt( () -> { listener.hidePopup(); frame.dispose(); } );
	}

	private static void onEdt( Runnable r ) throws Exception {
		SwingUtilities.invokeAndWait( r );
	}

	/**
	 * Dispatches straight to the component rather than posting to the queue, so c's listeners
	 * handle the event synchronously inside invokeAndWait.
	 */
	private static void key( JTextComponent c, int id, int code, char ch, int modifiers ) throws Exception {
		onEdt( () -> c.dispatchEvent( new KeyEvent( c, id, System.currentTimeMillis(), modifiers, code, ch ) ) );
	}

	private static void press( JTextComponent c, int code ) throws Exception {
		key( c, KeyEvent.KEY_PRESSED, code, KeyEvent.CHAR_UNDEFINED, 0 );
	}

	/**
	 * Sends a KEY_PRESSED then a KEY_TYPED for each character, the pair a real keystroke produces;
	 * the TYPED event must carry VK_UNDEFINED as its key code and the character itself.
	 */
	private static void type( JTextComponent c, String s ) throws Exception {
		for( char ch : s.toCharArray() ){
			key( c, KeyEvent.KEY_PRESSED, KeyEvent.getExtendedKeyCodeForChar( ch ), ch, 0 );
			key( c, KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, ch, 0 );
		}
	}

	/**
	 * Ctrl+Space is the manual trigger the tests use to open the popup; both events carry
	 * CTRL_DOWN_MASK.
	 */
	private static void ctrlSpace( JTextComponent c ) throws Exception {
		key( c, KeyEvent.KEY_PRESSED, KeyEvent.VK_SPACE, ' ', InputEvent.CTRL_DOWN_MASK );
		key( c, KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, ' ', InputEvent.CTRL_DOWN_MASK );
	}

	private JList list(){
		return (JList)find( listener.getPopupComponent(), JList.class, null );
	}

	private void click( String button ) throws Exception {
		onEdt( () -> ((AbstractButton)find( listener.getPopupComponent(), AbstractButton.class, button )).doClick() );
	}

	/**
	 * Depth-first search returning the first component of the given type; when text is non-null
	 * the match is cast to AbstractButton and its label compared, so text may only be given when
	 * searching for buttons.
	 */
	private static Component find( Container parent, Class type, String text ){
		for( Component c : parent.getComponents() ){
			if( type.isInstance( c ) && ( text == null || text.equals( ((AbstractButton)c).getText() ) ) ){
				return c;
			}
			Component inner = c instanceof Container ? find( (Container)c, type, text ) : null;
			if( inner != null ){
				return inner;
			}
		}
		return null;
	}

	/**
	 * Copies the model into a List so it compares against Arrays.asList; list() is searched again
	 * on each call.
	 */
	private List shown(){
		List l = new ArrayList();
		for( int i = 0; i < list().getModel().getSize(); i++ ){
			l.add( list().getModel().getElementAt( i ) );
		}
		return l;
	}

	@Test
	public void attachLimitsPhrasesToColumnsAndMovesAway() throws Exception {
		// An 8-column field: helicopter, at 10 characters the only longer "he" phrase, is expected
		// to be left out of the offer.
		JTextField narrow = new JTextField( 8 );
		onEdt( () -> { frame.getContentPane().add( narrow, BorderLayout.CENTER ); frame.validate(); listener.setServicedComponent( narrow ); } );
		type( narrow, "he" );
		ctrlSpace( narrow );
		assertEquals( Arrays.asList( "hello", "help", "Hex" ), shown() );
		String debug = listener.getDebugStatusString();
		// The debug string is expected to name the serviced component's class and show the prefix
		// on its own line followed by an indented "<" line.
		assertTrue( debug, debug.contains( "javax.swing.JTextField" ) && debug.contains( "\nhe\n  <" ) );
		// Servicing another component closes the popup, and Ctrl+Space on the narrow field no
		// longer opens one.
		onEdt( () -> listener.setServicedComponent( field ) );
		assertFalse( listener.active() );
		ctrlSpace( narrow );
		assertFalse( listener.active() );
	}

	@Test
	public void phraseListIsSortedWithoutCaseAndRejectsFiltered() throws Exception {
		// Expects HELLO, null and x to be left out and alpha sorted in without regard to case.
		listener.addPhrases( new String[]{ "HELLO", null, "x", "alpha" } );
		assertArrayEquals( new String[]{ "alpha", "helicopter", "hello", "help", "Hex", "world" }, listener.getPhrases() );
		// The filter also removes held phrases that match it (helicopter, hello, help), and helium
		// is refused when added.
		listener.addRejectFilter( Pattern.compile( "hel.*" ) );
		listener.addPhrases( new String[]{ "helium", "zulu" } );
		assertArrayEquals( new String[]{ "alpha", "Hex", "world", "zulu" }, listener.getPhrases() );
	}

	@Test
	public void ctrlSpaceOffersPhrasesStartingWithTheTextBeforeTheCaret() throws Exception {
		// Typing alone does not open the popup; the prefix match ignores case, so HE offers all
		// four "he" phrases, and opening leaves the text unchanged.
		type( field, "HE" );
		assertFalse( listener.active() );
		ctrlSpace( field );
		assertTrue( listener.active() );
		assertEquals( Arrays.asList( "helicopter", "hello", "help", "Hex" ), shown() );
		assertEquals( 0, list().getSelectedIndex() );
		assertEquals( "HE", field.getText() );
	}

	@Test
	public void typingNarrowsTheOpenPopup() throws Exception {
		type( field, "he" );
		ctrlSpace( field );
		// While the popup is open, further typing narrows it: only help starts with "help".
		type( field, "lp" );
		assertEquals( Arrays.asList( "help" ), shown() );
		assertTrue( listener.active() );
	}

	@Test
	public void upDownWrapAndEnterOrDoubleClickWritesTheChoice() throws Exception {
		type( field, "he" );
		ctrlSpace( field );
		// From index 0, Down gives 1; Up twice goes 1, 0, 3, wrapping past the top of four
		// entries; Down twice goes 3, 0, 1, wrapping past the bottom.
		press( field, KeyEvent.VK_DOWN );
		assertEquals( 1, list().getSelectedIndex() );
		press( field, KeyEvent.VK_UP );
		press( field, KeyEvent.VK_UP );
		assertEquals( 3, list().getSelectedIndex() );
		press( field, KeyEvent.VK_DOWN );
		press( field, KeyEvent.VK_DOWN );
		assertEquals( 1, list().getSelectedIndex() );
		press( field, KeyEvent.VK_ENTER );
		assertEquals( "hello", field.getText() );
		assertFalse( listener.active() );

		onEdt( () -> field.setText( "he" ) );
		ctrlSpace( field );
		// A double-click (count 2) on row 2, which holds help, must replace the text just as Enter
		// does.
		Rectangle row = list().getCellBounds( 2, 2 );
		for( int id : new int[]{ MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED } ){
			onEdt( () -> list().dispatchEvent( new MouseEvent( list(), id, System.currentTimeMillis(),
					InputEvent.BUTTON1_DOWN_MASK, row.x + 2, row.y + 2, 2, false, MouseEvent.BUTTON1 ) ) );
		}
		assertEquals( "help", field.getText() );
		assertFalse( listener.active() );

		// With the popup closed, Enter must reach the field's own action listeners exactly once.
		int[] accepted = { 0 };
		onEdt( () -> field.addActionListener( e -> accepted[0]++ ) );
		press( field, KeyEvent.VK_ENTER );
		assertEquals( 1, accepted[0] );
	}

	@Test
	public void downInATextAreaMovesTheChoiceOnce() throws Exception {
		// In a text area Down would normally move the caret; here it must move the selection
		// exactly once, from 0 to 1.
		JTextArea area = new JTextArea( 2, 20 );
		onEdt( () -> { frame.getContentPane().add( area, BorderLayout.CENTER ); frame.validate(); listener.setServicedComponent( area ); } );
		type( area, "he" );
		ctrlSpace( area );
		press( area, KeyEvent.VK_DOWN );
		assertEquals( 1, list().getSelectedIndex() );
	}

	@Test
	public void escapeHideAndFocusLossClose() throws Exception {
		ctrlSpace( field );
		press( field, KeyEvent.VK_ESCAPE );
		assertFalse( listener.active() );
		ctrlSpace( field );
		click( "Hide" );
		assertFalse( listener.active() );

		// Focus requests complete asynchronously, so waitForFocus polls; moving focus to other is
		// expected to close the popup.
		onEdt( () -> field.requestFocusInWindow() );
		waitForFocus( field );
		ctrlSpace( field );
		assertTrue( listener.active() );
		onEdt( () -> other.requestFocusInWindow() );
		waitForFocus( other );
		assertFalse( listener.active() );
	}

	/**
	 * Polls up to 100 times at 50 ms, about five seconds, then asserts the owner on the EDT,
	 * failing if focus never arrived.
	 */
	private static void waitForFocus( Component c ) throws Exception {
		for( int i = 0; i < 100 && KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() != c; i++ ){
			Thread.sleep( 50 );
		}
		onEdt( () -> assertSame( c, KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() ) );
	}

	@Test
	public void removeAndRemoveAll() throws Exception {
		type( field, "he" );
		ctrlSpace( field );
		// Selecting hello at index 1 and pressing Remove drops it from both the popup and the
		// phrase list; Remove All empties the phrases.
		onEdt( () -> list().setSelectedIndex( 1 ) );
		click( "Remove" );
		assertEquals( Arrays.asList( "helicopter", "help", "Hex" ), shown() );
		assertArrayEquals( new String[]{ "helicopter", "help", "Hex", "world" }, listener.getPhrases() );
		click( "Remove All" );
		assertEquals( 0, listener.getPhrases().length );
	}

	@Test
	public void fastAccessOpensOnTypingAndOnlyWhenSomethingMatches() throws Exception {
		// With fast access, typing alone opens the popup when a phrase matches. After Down, typing
		// e is expected to reset the selection to -1, and Enter then leaves the field empty; q
		// matches nothing, so the popup stays closed.
		listener.setUseFastAccess( true );
		type( field, "h" );
		assertTrue( listener.active() );
		press( field, KeyEvent.VK_DOWN );
		type( field, "e" );
		assertEquals( Arrays.asList( "helicopter", "hello", "help", "Hex" ), shown() );
		assertEquals( -1, list().getSelectedIndex() );
		press( field, KeyEvent.VK_ENTER );
		assertEquals( "", field.getText() );
		assertFalse( listener.active() );
		type( field, "q" );
		assertFalse( listener.active() );
	}

	@Test
	public void externalizedPhrasesComeBack() throws Exception {
		// Serializes the listener to a byte array and reads it back on the EDT; only the phrase
		// arrays are compared.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream( bytes );
		out.writeObject( listener );
		out.close();
		ObjectInputStream in = new ObjectInputStream( new ByteArrayInputStream( bytes.toByteArray() ) );
		IntellisenseTextComponentListener[] back = new IntellisenseTextComponentListener[ 1 ];
		onEdt( () -> {
			try {
				back[0] = (IntellisenseTextComponentListener)in.readObject();
			} catch( Exception e ) {
				throw new RuntimeException( e );
			}
		} );
		assertArrayEquals( listener.getPhrases(), back[0].getPhrases() );
	}
}
