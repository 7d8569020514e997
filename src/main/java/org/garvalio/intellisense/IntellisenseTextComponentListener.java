/*
 * Attaches an autocomplete popup to one JTextComponent at a time. Phrases are held in an
 * IntelliSensePhraseList that also serves as the popup JList's model: docUpdate makes the text
 * before the caret the list prefix, and update places and shows the popup under the component, or
 * above it. A ListenerPeer attached to the serviced component drives this. Ctrl+Space, or any
 * ordinary key when fast access is on, opens or refreshes the popup, the arrow keys move the
 * selection, Enter or a double-click copy the chosen phrase into the component, and Escape or a
 * loss of focus hide it. Externalizable persistence writes only the phrases.
 */
package org.garvalio.intellisense;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.border.EtchedBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

public final class IntellisenseTextComponentListener implements Externalizable {
	long l = Long.MAX_VALUE;

    private JTextComponent servicedComponent;
    private IntelliSensePhraseList phraseList = new IntelliSensePhraseList();

    /**
     * A non-null lastPopup is the flag for a visible popup, checked by the key, caret and Enter
     * handling and by active().
     */
    private Popup lastPopup = null;
    private boolean hasFocus = true;
    private PopupFactory popupFactory = PopupFactory.getSharedInstance();
    private JPanel popupPanel;
    private JList popupList;
    /**
     * When true, ordinary key presses refresh the popup, the popup opens with nothing selected,
     * and Enter with no selection clears the component's text.
     */
    private boolean useFastAccess = false;

    public boolean isUseFastAccess() {
		return useFastAccess;
	}

	public void setUseFastAccess(boolean useFastAccess) {
		this.useFastAccess = useFastAccess;
	}

    private class ListenerPeer implements CaretListener, FocusListener, KeyListener, KeyEventDispatcher {

        public void caretUpdate(CaretEvent se) {
      		// Refreshes only while the popup is shown, so moving the caret alone never opens it.
      		if( lastPopup != null ){
      			docUpdate();
      			update();
      		}
        }
        public void focusGained( FocusEvent se){
            docUpdate();
        }
        public void focusLost( FocusEvent se){
        	// Walks up the parents of the component that received focus; if it lies inside
        	// popupPanel, for example a popup button, the popup stays open.
        	Component c = se.getOppositeComponent();
        	while( c != null ){
        		if( c == popupPanel ){
        			return;
        		}
        		c = c.getParent();
        	}
            hidePopup();
        }

        public void keyPressed(KeyEvent e) {

            switch( e.getKeyCode() ){
                case KeyEvent.VK_ESCAPE : {
                    hidePopup();
                    break;
                }
                case KeyEvent.VK_SHIFT : {
                    break;
                }
                case KeyEvent.VK_ENTER : {
                	// Enter is consumed only while the popup is visible, so the component's own
                	// Enter handling still runs otherwise.
                	if( lastPopup != null ){
                		e.consume();
                	}
                	setTextAction();
                	break;
                }
                case KeyEvent.VK_SPACE: {
                    if (e.isControlDown() ) {
                      update();
                    } //end if
                    break;
                }
                // The empty case falls through to VK_DOWN so both arrows share the wrap logic.
                case KeyEvent.VK_UP : {
                } //go on
                case KeyEvent.VK_DOWN : {
                    if( lastPopup != null ){
                    	// Wraps at both ends: with 5 phrases, DOWN from index 4 gives 5, which
                    	// becomes 0, and UP from no selection (-1) gives -2, which becomes 4.
                    	int currentIndex = popupList.getSelectedIndex() +
                    			(e.getKeyCode() == KeyEvent.VK_DOWN ? 1 : -1);
                        if( (currentIndex) >= phraseList.getSize() ){
                        	currentIndex = 0;
                        }
                        if( currentIndex < 0 ){
                        	currentIndex = phraseList.getSize() -1;
                        }
                        popupList.setSelectedIndex( currentIndex );
                        popupList.ensureIndexIsVisible( currentIndex );
                        // Consumed so the arrow does not also move the caret in the text
                        // component.
                        e.consume();
                    }
                    break;
                }    //end case VK_DOWN
                default : {
                	if( true == useFastAccess ){
                		// Action keys such as the arrow and function keys produce no character and
                		// do not refresh the popup.
                		if( e.isActionKey() ){
                			break;
                		}
                		char ch = e.getKeyChar();
                		// digits are hot keys and do not refresh the popup
                		boolean hotKey = (ch >= '0'  && ch <= '9');
                		if( false == hotKey ){
                			// Runs on key press, before the typed character is inserted; the caret
                			// update that follows the insertion refreshes the list again while the
                			// popup is shown.
                			update();
                		}
                	}
                }
            }
        } //end of keyPressed()
        public void keyReleased(KeyEvent e) {
        };
        public void keyTyped(KeyEvent e) {};
		/* (non-Javadoc)
		 * @see java.awt.KeyEventDispatcher#dispatchKeyEvent(java.awt.event.KeyEvent)
		 */
		public boolean dispatchKeyEvent(KeyEvent e) {
			// Returning false leaves every key event to normal dispatch.
			return false;
		}


    } //end of inner class ListenerPeer()


    /**
     * The prefix is all the text from the start up to the caret, not just the current word: with
     * "hello wo" before the caret the prefix is "hello wo".
     */
    private void docUpdate() {
    	try{
    		phraseList.setPrefix( servicedComponent.getText( 0, servicedComponent.getCaretPosition() ));
    		if( true == useFastAccess ){
    			popupList.clearSelection();
    		} else {
    			popupList.setSelectedIndex( 0 );
    		}
    		if( phraseList.getSize() == 0 ){
    			hidePopup();
    		}
    	}
    	catch( BadLocationException be ){
    		be.printStackTrace();
    	}
    }

	private ListenerPeer listenerPeer = new ListenerPeer();

    /**
     * The listenerPeer field is already set by its initializer when this body runs; initPopupUI
     * must run before popupPanel is used.
     */
    public IntellisenseTextComponentListener() {
		super();
        initPopupUI();
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher( listenerPeer );
        popupPanel.setFocusable( true );
	}

	/**
	 * Removes the dispatcher that the constructor registered with the global focus manager.
	 */
	protected void finalize() throws Throwable {
		KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher( listenerPeer );
	}

	private static IntellisenseTextComponentListener shared = null;
	/**
	 * Created on first use; setSharedInstanse replaces it, and passing null makes the next call
	 * here create a new instance.
	 */
	public static synchronized IntellisenseTextComponentListener getSharedInstance(){
	    if( shared == null ){
	        shared = new IntellisenseTextComponentListener();
	    }
	    return shared;
	}

	public static synchronized void setSharedInstanse( IntellisenseTextComponentListener sharedInstance ){
		shared = sharedInstance;
	}

	public JComponent getPopupComponent(){
		return popupPanel;
	}



    /**
     * The component must not be null, because listeners are added to it directly. A JTextField or
     * JTextArea made with 10 columns hides phrases longer than 10 characters; 0 columns, or any
     * other component type passing -1, means no limit.
     */
    public synchronized void setServicedComponent( JTextComponent component ) {
    	JTextComponent oldServicedComponent = servicedComponent;
        servicedComponent = component;

        int maxPossibleWordLength = -1;

        if( servicedComponent instanceof javax.swing.JTextField ){
        	maxPossibleWordLength = ((JTextField)servicedComponent).getColumns();
        } else if( servicedComponent instanceof javax.swing.JTextArea ){
        	maxPossibleWordLength = ((JTextArea)servicedComponent).getColumns();
        }


        phraseList.setMaxWordLength( maxPossibleWordLength );
        // The old component is detached first, with the popup hidden; passing the same component
        // again removes and re-adds the listeners, so they are not registered twice.
        registerAsListener( servicedComponent, oldServicedComponent );
    }


    /*
     * Creates all the popup GUI
     */
	private void initPopupUI() {
		popupPanel = new JPanel( new BorderLayout() );
        // The JList reads phraseList directly, so each contents-changed event from the phrase list
        // repaints it.
        popupList = new JList( phraseList );
        popupList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        popupList.addMouseListener(
            new MouseAdapter(){
                public void mouseClicked(MouseEvent e){
                    if( e.getClickCount() == 2 ){
                        setTextAction();
                    }
                }
            }
        );
        popupPanel.add( new JScrollPane( popupList ), BorderLayout.CENTER );

        JButton cancelButton = new JButton("Hide");
        cancelButton.addActionListener(
            new ActionListener(){
                public void actionPerformed(ActionEvent e) {
                    hidePopup();
                }
            }
        );
        JButton removeActive = new JButton("Remove");
        removeActive.addActionListener(
            new ActionListener(){
                public void actionPerformed(ActionEvent e) {
                	int idx = popupList.getSelectedIndex();
                	// Checked against the phrase list because the list selection can point past
                	// the end after the list shrinks.
                	if( idx > -1 && idx < phraseList.getSize() ){
	                    phraseList.removeActive( idx );
                	}
                }
            }
        );
        JButton removeAll = new JButton("Remove All");
        removeAll.addActionListener(
            new ActionListener(){
                public void actionPerformed(ActionEvent e) {
                    phraseList.clearAll();
                }
            }
        );

        JPanel buttonStrip = new JPanel(new FlowLayout() );
        Font f = removeActive.getFont();
        // The button font is made 2 points smaller than the default.
        f = f.deriveFont( f.getSize() - 2f );

        cancelButton.setFont( f );
        removeAll.setFont( f );
        removeActive.setFont( f );


        buttonStrip.add( removeActive );
        buttonStrip.add( removeAll );
        buttonStrip.add( cancelButton );
        popupPanel.add( buttonStrip, BorderLayout.SOUTH );
        popupPanel.setBorder( BorderFactory.createEtchedBorder( EtchedBorder.RAISED ) );
	}



    private void registerAsListener(
        JTextComponent inputTextArea,
        JTextComponent oldComponent ) {

        if( oldComponent != null ){
        	hidePopup();
        	oldComponent.removeCaretListener( listenerPeer );
        	oldComponent.removeFocusListener( listenerPeer );
        	oldComponent.removeKeyListener( listenerPeer );
        }
        inputTextArea.addCaretListener( listenerPeer );
        inputTextArea.addFocusListener( listenerPeer );
        inputTextArea.addKeyListener( listenerPeer );

    }




    public  synchronized void hidePopup(){
    	if( lastPopup != null ){ lastPopup.hide(); }
    	lastPopup = null;
    }


    private void setTextAction() {
    	// Replaces the whole text of the component with the selected phrase, not only the text
    	// before the caret; in fast access mode with no selection the text is cleared instead; the
    	// popup is hidden either way.
    	if( lastPopup != null &&
    		popupList.getSelectedIndex() > -1 &&
    		popupList.getSelectedIndex() < phraseList.getSize() ){
			servicedComponent.setText( (String)phraseList.getElementAt( popupList.getSelectedIndex() ) );
		} else if( useFastAccess == true && lastPopup != null ){
			servicedComponent.setText( "" );
		}
		hidePopup();
    }

    private synchronized void update() {

        if( hasFocus ){

            docUpdate();


            try {
                // Screen coordinates; this throws if the component is not showing, and the catch
                // below prints the exception.
                Point p = servicedComponent.getLocationOnScreen();


                Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
                Dimension popupSize = popupPanel.getPreferredSize();

                int xTran = 0;
                int yTran = servicedComponent.getHeight();

                // keep the popup on screen: shift left, or open above the component
                if( p.x + popupSize.width > screenSize.width ){
                  xTran = screenSize.width - ( p.x + popupSize.width );
                }
                if( p.y + yTran + popupSize.height > screenSize.height ){
                    yTran = -popupSize.height;
                }

                if( lastPopup != null ){
                	// The previous popup is hidden before a new one is made at the new position.
                	lastPopup.hide();
                }
                // In fast access mode, nothing is shown when no phrase matches.
                if( phraseList.getSize() ==0 && true == useFastAccess ){
                	return; //########################################## RETURN
                }

                if( true == useFastAccess ){
                        popupList.clearSelection();
                } else {
                        popupList.setSelectedIndex( 0 );
                }
                lastPopup = popupFactory.getPopup(
                    servicedComponent,
                    popupPanel,
                    p.x + xTran,
                    p.y + yTran );
                lastPopup.show();
            } catch( Exception e ) {
                e.printStackTrace();
            }
        }
    }

    public void addPhrase( String s ){
        phraseList.addPhrase( s );
    }
    public void addPhrases( String[] s ){
        phraseList.addPhrases( s );
    }

    public String[] getPhrases(){
	    // The empty prefix selects every stored phrase, whatever the column limit.
	    Object[] ot = phraseList.getBackingPhrasesStartingWith( "" ).toArray();
	    String[] s = new String[ ot.length ];
	    for( int i=0; i<s.length; i++ ){
	        s[i] = (String)ot[i];
	    }
	    return s;
    }


    public synchronized boolean active(){
        return lastPopup != null;
    }


    public String getDebugStatusString(){
        StringBuffer sb = new StringBuffer( "Intellisense : ServicedCompnent= ");
        if( servicedComponent == null ){
            sb.append( "<null>" );
        } else {
            sb.append( servicedComponent.getClass().getName() ).append( " " );
            sb.append( "\n" + servicedComponent.getText() + "\n" );
            for( int i = 0; i < servicedComponent.getCaretPosition(); i++ ){
                sb.append( " " );
            }
            sb.append( "<" );
        }
        return sb.toString();
    }

    /**
     * Overrides the column limit taken from the component until setServicedComponent is called
     * again.
     */
    public void setMaxWordLength( int i ){
        phraseList.setMaxWordLength( i );
    }

    public void addRejectFilter( Pattern regexpc ){
        phraseList.addRejectFilter( regexpc );
    }

    private static final long serialVersionUID = 7288807459528193871L;

    private static final String KEY_PHRASES = "KEY_PHRASES";

    /* (non-Javadoc)
	 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
	 */
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// The format is one byte holding the entry count, then name and value object pairs; only
		// KEY_PHRASES entries are loaded, and they pass through addPhrases, so reject filters and
		// the two-character minimum apply again.
		int version = in.read();
		for( int i=0; i<version; i++ ){
			String storeItem = (String)in.readObject();
			if( storeItem.equals( KEY_PHRASES ) ){
				addPhrases( (String[])in.readObject() );
			}
		}
	}

	/* (non-Javadoc)
	 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		int version = 1;
		// write stores only the low 8 bits of the count, which is 1 here.
		out.write( version );
		out.writeObject( KEY_PHRASES );
		out.writeObject( getPhrases() );
	}
}
