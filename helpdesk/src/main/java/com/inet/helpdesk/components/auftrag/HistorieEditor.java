/*
 * Shows one ReaStep history entry as read-only text inside a table row; the user can switch it to
 * edit mode with a toggle button and leave edit mode with the toggle or Escape. One shared
 * ActionListener handles the edit toggle, the save button and change notices from the ReaStep.
 * Toolbar refreshes are queued on the event thread. Saving is not done here: fireActionEvent hands
 * a "save" command to the registered action listeners. While the text is read-only, page and arrow
 * keys are passed on to the parent container.
 */
package com.inet.helpdesk.components.auftrag;

import com.inet.helpdesk.components.MenuButton;
import com.inet.helpdesk.components.MenuButtonPopup;
import com.inet.helpdesk.components.editor.BaseEditor;
import com.inet.helpdesk.core.components.DisplayableItem;
import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.helpdesk.util.UtilSpellAndEditor;

import inet.HelpDeskClient;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.Caret;
import javax.swing.text.JTextComponent;
import javax.swing.text.Keymap;

/**
 * Editor Komponente für Historieneinträge
 */
public class HistorieEditor extends BaseEditor {

	private final ReaStep reaStep;
	private MenuButton attachmentsDropDown;
	private MenuButtonPopup attachmentsPopup;
	private JToggleButton edit;
	private JButton save;
	private final JLabel statusbar;
	private JPanel consumer;

	/**
	 * setEditable and the queued toolbar refresh both use edit and attachmentsDropDown, which only
	 * addButtons creates.
	 */
	HistorieEditor( HelpDeskClient startClass, HelpDeskDialog hdDlg, ReaStep reaStep ) {
		super( startClass, "101", hdDlg, false, false, true,
				false );
		putClientProperty( "autoScroll", Boolean.FALSE );
		this.reaStep = reaStep;
		if( startClass != null ) {
			UtilSpellAndEditor.setEditorDefaults( startClass, this );
		}
		// Runs through invokeLater, so the toolbar refresh happens after the constructor has
		// returned.
		updateToolbar();
		statusbar = new JLabel( " " );
		add( statusbar, BorderLayout.SOUTH );
		// The first call also builds the shared key-redirect keymap and installs it, so the entry
		// starts read-only with page and arrow keys redirected.
		setEditable( false );
		setUI( new HistorieEditorUI() );
		// Registers the shared listener so that a "ReaStep_change" event from the step refreshes
		// the edit button and the attachment list.
		reaStep.addActionListener( getListener() );
		addKeyAction( KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ), "cancel", new AbstractAction() {
			@Override
			public void actionPerformed( ActionEvent e ) {
				// Escape only acts in edit mode. setEditable(false) may still ask about unsaved
				// changes and keep the editor editable if the user cancels.
				if( edit.isSelected() ) {
					setEditable( false );
				}
			}
		} );

		// An empty panel on the east side whose preferred width setTextWidth sets, which narrows
		// the space left for the text.
		consumer = new JPanel();
		consumer.setOpaque( false );
		add( consumer, BorderLayout.EAST );
	}

	/**
	 * Created lazily and shared by edit, save and reaStep, so actionPerformed can tell the sources
	 * apart by identity.
	 */
	private ActionListener listener;
	
	private ActionListener getListener() {
		if (listener == null) {
			listener = new ActionListener() {
				@Override
				public void actionPerformed( ActionEvent ev ) {
					Object src = ev.getSource();
					if( src == edit ) {
						boolean editable = edit.isSelected();
						setEditable( editable );
						if( editable ) {
							getEditor().requestFocus();
						}
					} else if( src == save ) {
						// The caret's dot and mark are saved before the save listeners run.
						// setDot(mark) followed by moveDot(dot) then rebuilds the same selection
						// with the same direction.
						Caret caret = getEditor().getCaret();
						int dot = caret.getDot();
						int mark = caret.getMark();
						fireActionEvent( "save" );
						caret.setDot( mark );
						caret.moveDot( dot );
					} else if( src == reaStep ) {
						if( "ReaStep_change".equals( ev.getActionCommand() ) ) {
							updateToolbar();
						}
					}
				}
			};
		}
		return listener;
	}
	
	private void updateToolbar() {
		SwingUtilities.invokeLater( new Runnable() {
			@Override
			public void run() {
				// Shows or hides the edit toggle according to the step, before the attachment list
				// is rebuilt.
				setEditableButton( reaStep.isEditableButton() );
				ArrayList<DisplayableItem> attachments = reaStep.getAttachments();
				if( attachments != null && attachments.size() > 0 ) {
					attachmentsDropDown.setVisible( true );
					// The popup is cleared before it is refilled, so repeated change events do not
					// add the same attachments twice. Each item gets its listeners only after it
					// has been added.
					attachmentsPopup.removeAll();
					for( DisplayableItem att : attachments ) {
						attachmentsPopup.add( att );
						att.initListeners();
					}
				} else {
					attachmentsDropDown.setVisible( false );
				}
			}
		} );
	}

	@Override
	protected void addButtons( List<Component> defaultComponents, List<Component> editComponents,
			List<Component> formatComponents ) {
		// Hidden until updateToolbar finds at least one attachment.
		attachmentsDropDown = new MenuButton( getIcon( "bueroklammer_16.gif" ),
				HelpDeskClient.getTranslation( "Anlagen" ) );
		attachmentsDropDown.setVisible( false );
		attachmentsPopup = attachmentsDropDown.getPopup();
		defaultComponents.add( attachmentsDropDown );

		edit = new JToggleButton( getIcon( "edit_16.gif" ) );
		edit.setName( "editHistorieEditor" );
		// Not focusable, so clicking the toolbar buttons leaves keyboard focus in the text.
		edit.setFocusable( false );
		edit.setToolTipText( HelpDeskClient.getTranslation( "Edit" ) );
		edit.addActionListener( getListener() );
		defaultComponents.add( edit );

		save = new JButton( getIcon( "save_16.gif" ) );
		save.setName( "saveHistorieEditor" );
		save.setFocusable( false );
		save.setToolTipText( HelpDeskClient.getTranslation( "Speichern" ) );
		save.addActionListener( getListener() );
		editComponents.add( save );
		// The base class is called only after this editor's buttons have been added to the lists.
		super.addButtons( defaultComponents, editComponents, formatComponents );
	}

	private static final String FOCUS_TRANSFER_MAP_KEY = "focustransfermap";
	private Keymap focusTransferMap;
	private static final KeyStroke[] KEYS_TO_REDIRECT = new KeyStroke[] {
			KeyStroke.getKeyStroke( KeyEvent.VK_PAGE_UP, 0 ), KeyStroke.getKeyStroke( KeyEvent.VK_PAGE_DOWN, 0 ),
			KeyStroke.getKeyStroke( KeyEvent.VK_UP, 0 ), KeyStroke.getKeyStroke( KeyEvent.VK_DOWN, 0 ) };

	@Override
	public void setEditable( boolean editable ) {
		// A prompt appears only when an editable entry with changes is being made read-only. Yes
		// fires "save" and continues, No continues without saving, and Cancel or closing the
		// dialog re-selects the toggle and returns with the editor still editable.
		if( !editable && isEditable() && isChanged() ) {
			// This requires a parent and a grandparent; the dialog is centred on the grandparent.
			Container viewport = getParent().getParent();
			int result = JOptionPane.showConfirmDialog( viewport, HelpDeskClient.getTranslation( "msgSave" ),
					HelpDeskClient.getTranslation( "Speichern" ), JOptionPane.YES_NO_CANCEL_OPTION );
			switch( result ) {
				case JOptionPane.YES_OPTION:
					fireActionEvent( "save" );
					break;
				case JOptionPane.NO_OPTION:
					break;
				default:
					edit.setSelected( true );
					return;
			}
		}
		edit.setSelected( editable );
		super.setEditable( editable );
		// The step is told about the mode change only while the edit toggle is visible.
		if( edit.isVisible() ) {
			reaStep.editModeChanged( editable );
		}
		// redirect some keys to our parent
		if( focusTransferMap == null ) {
			// Built once, as a child of the text component's current keymap, so any keys not
			// redirected still resolve to the original bindings.
			focusTransferMap = JTextComponent.addKeymap( FOCUS_TRANSFER_MAP_KEY, getEditor().getKeymap() );
			for( KeyStroke key : KEYS_TO_REDIRECT ) {
				focusTransferMap.addActionForKeyStroke( key, new DelegateToParentAction( key ) );
			}
		}
		// In edit mode the original keymap comes back, so arrows and page keys move the caret. In
		// read-only mode the redirecting child keymap is installed.
		if( editable ) {
			getEditor().setKeymap( focusTransferMap.getResolveParent() );
		} else {
			getEditor().setKeymap( focusTransferMap );
		}
	}

	/**
	 * Moves focus to the parent and then sends the same key again as a new KEY_PRESSED event
	 * through the focus manager, so the new focus owner handles it.
	 */
	private class DelegateToParentAction extends AbstractAction {

		private final KeyStroke key;
		private long ownWhenTime = 0;

		public DelegateToParentAction( KeyStroke key ) {
			this.key = key;
		}

		@Override
		public void actionPerformed( ActionEvent e ) {
			// A matching timestamp means this action's own synthetic event has reached the editor
			// again; returning here stops an endless re-dispatch.
			if( e.getWhen() == ownWhenTime ) {
				// avoid ending in a loop
				return;
			}
			Container parent = getParent();
			if( parent != null ) {
				parent.requestFocus();
				// The dispatch is postponed so the focus request can take effect first, and
				// ownWhenTime is stored before the event is sent.
				SwingUtilities.invokeLater( new Runnable() {
					@Override
					public void run() {
						ownWhenTime = System.currentTimeMillis();
						KeyboardFocusManager.getCurrentKeyboardFocusManager()
								.dispatchEvent( new KeyEvent( HistorieEditor.this, KeyEvent.KEY_PRESSED, ownWhenTime,
										key.getModifiers(), key.getKeyCode(), key.getKeyChar() ) );
					}
				} );
			}
		}
	}

	private void fireActionEvent( String command ) {
		// Guaranteed to return a non-null array
		ActionEvent e = null;
		// The array holds pairs of listener class and listener. With [ActionListener.class, L1,
		// ActionListener.class, L2], i starts at 2 and notifies L2, then i is 0 and L1 is
		// notified. All listeners share one event that is created only once.
		Object[] listeners = listenerList.getListenerList();
		// Process the listeners last to first, notifying those
		// that are interested in this event
		for( int i = listeners.length - 2; i >= 0; i -= 2 ) {
			if( listeners[i] == ActionListener.class ) {
				if( e == null ) {
					e = new ActionEvent( this, ActionEvent.ACTION_PERFORMED, command );
				}
				( (ActionListener) listeners[i + 1] ).actionPerformed( e );
			}
		}
	}

	public void setEditableButton( boolean editable ) {
		// When the toggle is hidden, setEditable stops passing mode changes to the step.
		edit.setVisible( editable );
	}

	public ReaStep getReaStep() {
		return reaStep;
	}

	/**
	 * Löst ein Update der Breite der Textkomponente auf
	 * 
	 * @param width
	 */
	public void setTextWidth(int width) {
		// For plain text, the consumer width is the editor width minus the given width: an editor
		// 600 wide with width 450 gives a 150-pixel consumer. HTML gets a zero size.
		Dimension consumerSize;
		if (!isHtml()) {
			/* In nicht html Komponenten ist der Text immer links justiert, 
			 * der Umbruch wird also unterhalb des Rands schon vorgenommen.
			 * -> consumer muss eine bestimmte Breite haben
			 */
			consumerSize = new Dimension(getSize().width - width, 1);
		} else {
			consumerSize = new Dimension( 0, 0 );
		}
		consumer.setPreferredSize( consumerSize );
		consumer.setMinimumSize( consumerSize );
	}

}
