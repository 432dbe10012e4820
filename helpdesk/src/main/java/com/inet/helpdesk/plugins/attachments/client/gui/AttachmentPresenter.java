/*
 * Shows one attachment as a Swing component: a label with a file-type icon, file name and size,
 * plus an HTML tooltip giving its source, size and modification time. The constructor stores the
 * attachment and handler and then runs init, which builds the label and tooltip and decides once
 * whether opening is allowed, so the handler must be set before init runs. Mouse handling exists
 * only after initListeners is called. Clicks then open the attachment through the handler or show
 * an error dialog. Hovering moves focus here and back to the parent, and the focus listener
 * repaints the gradient background in the matching color.
 */
package com.inet.helpdesk.plugins.attachments.client.gui;

import com.inet.helpdesk.core.components.DisplayableItem;
import com.inet.helpdesk.plugins.attachments.client.AttachmentHandlerBase;
import com.inet.helpdesk.plugins.attachments.client.gui.model.AttachmentFileTypeRenderer;
import com.inet.helpdesk.plugins.attachments.client.gui.model.AttachmentSizeRenderer;
import com.inet.helpdesk.plugins.attachments.client.i18n.Msg;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;
import com.inet.lib.util.StringFunctions;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * The presenter instance of an attachment. This class display's all important
 * informations of an attachment on the ticket request.
 */
public class AttachmentPresenter extends DisplayableItem implements FocusListener
{
    /**
     * These look-and-feel colors are read once when the class loads, so later look-and-feel
     * changes do not affect them.
     */
    private static final Color GRADIENT_START_COLOR = UIManager.getColor( "control" );
    private static final Color FOCUSED_COLOR = UIManager.getColor( "Menu.selectionBackground" );
    private static final Color GRADIENT_END_COLOR = Color.white;
    private static final Insets INSETS = new Insets( 0, 0, 0, 0 );

    private final AttachmentDescription attachment;

    /**
     * Makes initListeners idempotent, so repeated calls still add exactly one mouse listener.
     */
    private boolean mouseListenerInit = false;

    private JLabel lab;

    private AttachmentHandlerBase requestExecuter;

    /**
     * The click count must equal this value exactly. With the default of 1 a single click opens
     * the attachment, while with 2 only a double click does and a triple click does nothing.
     */
    private int activationClickCount = 1;

    /**
     * Computed once in init from the handler's filter and not recomputed when setRequestExecuter
     * swaps the handler.
     */
    private boolean canOpen;

    /**
     * The constructor takes two parameter. These are the attachment details and
     * the request executer that is used to send or receive the request
     *
     * @param attachment
     * @param requestExecuter
     */
    public AttachmentPresenter( AttachmentDescription attachment, AttachmentHandlerBase requestExecuter )
    {
        this.attachment = attachment;
        this.requestExecuter = requestExecuter;
        // init reads requestExecuter, so both fields must be assigned before this call.
        init();
    }

    /**
     * The instance of the attachment this presenter shows
     *
     * @return the instance of the attachment this presenter shows
     */
    public AttachmentDescription getAttachment()
    {
        return attachment;
    }

    /**
     * Resets the label text to the file name and size of the attachment
     */
    public void resetLabelText()
    {
        lab.setText( getDisplayText( attachment ) );
    }

    /**
     * Set the request executer that is used to send or receive the requests
     *
     * @param requestExecuter the request executer that is used to send or
     * receive the requests
     */
    public void setRequestExecuter( AttachmentHandlerBase requestExecuter )
    {
        // Only later clicks use the new handler; canOpen and the tooltip text keep what the
        // constructor's handler produced.
        this.requestExecuter = requestExecuter;
    }

    private void init()
    {
        // Zero gaps keep the label flush with the left edge of the component.
        setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
        lab = new JLabel( getDisplayText( attachment ), AttachmentFileTypeRenderer.getIcon( attachment.getFileExtension() ), SwingConstants.CENTER );
        add( lab );
        setFocusable( true );
        setOpaque( false );
        addFocusListener( this );

        @SuppressWarnings( "unchecked" )
        ArrayList<AttachmentDescription> toOpen = new ArrayList<>();
        toOpen.add( attachment );

        // The filter works on a list, so the single attachment is wrapped in a one-element list.
        canOpen = requestExecuter.getAttachmentsFilter().getAccessType( toOpen ).isAllowOpen();

        Msg msg = requestExecuter.getLanguageResources();

        // The tooltip is an HTML table: the bold file name spans both columns, followed by rows
        // for source, size and last modified.
        StringBuilder tip = new StringBuilder( "<html><table border=0><tr><td colspan=2><b>" );
        // The file name is HTML-encoded because it is inserted into markup.
        tip.append( StringFunctions.encodeHTML( attachment.getFileName() ) ).append( "</b></td></tr><tr><td>" );
        tip.append( msg.getMsg( "Presenter.Source" ) ).append( "</td><td>" );

        // File-backed data shows the parent directory of the local file as its source.
        if( attachment.getData() != null && attachment.getData().isFileData() )
        {
            tip.append( attachment.getData().getFile().getParentFile().getAbsolutePath() );
        }
        else
        {
            Integer ticketId = attachment.getOwnerId();
            // A positive owner id is shown as a ticket number formatted for the default locale,
            // for example 12345 as "12,345" in English. The step is appended when it is zero or
            // greater, so step 0 is shown.
            if( ticketId != null && ticketId > 0 )
            {
                tip.append( msg.getMsg( "Presenter.Ticket" ) ).append( ' ' ).append( NumberFormat.getInstance().format( ticketId ) );
                Integer stepId = attachment.getStepId();
                if( stepId != null && stepId >= 0 )
                {
                    tip.append( ", " ).append( msg.getMsg( "Presenter.Step" ) ).append( ' ' ).append( NumberFormat.getInstance().format( stepId ) );
                }
            }
            else
            {
                // When there is no file data and no positive owner id, the source reads as the
                // clipboard.
                tip.append( msg.getMsg( "Presenter.Clipboard" ) );
            }
        }
        tip.append( "</td></tr><tr><td>" ).append( msg.getMsg( "Presenter.Size" ) ).append( "</td><td>" );
        tip.append( AttachmentSizeRenderer.getSize( attachment.getFilesize() ) );
        tip.append( "</td></tr><tr><td>" ).append( msg.getMsg( "Presenter.LastModified" ) ).append( "</td><td>" );
        // The last-modified value is taken as milliseconds since the epoch, shown with a medium
        // date and a short time.
        tip.append( DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.SHORT ).format( new Date( attachment.getLastModified() ) ) );
        tip.append( "</td><tr></ul></table></html>" );

        setToolTipText( tip.toString() );
    }

    /**
     * @return true if the current user can open this attachment
     */
    public boolean isOpenAllowed()
    {
        return canOpen;
    }

    @Override
    public void focusGained( FocusEvent e )
    {
        repaint();
    }

    @Override
    public void focusLost( FocusEvent e )
    {
        repaint();
    }

    @Override
    public void paint( Graphics g )
    {
        Graphics2D g2d = (Graphics2D)g;
        Color col;
        if( hasFocus() )
        {
            col = FOCUSED_COLOR;
        }
        else
        {
            col = GRADIENT_START_COLOR;
        }

        // Both points lie on the bottom edge, so the gradient runs horizontally from the focus or
        // control color at the left to white at the right.
        Point start = new Point( 0, getSize().height );
        Point end = new Point( getSize().width, getSize().height );
        GradientPaint gradient = new GradientPaint( start.x, start.y, col, end.x, end.y, GRADIENT_END_COLOR );

        g2d.setPaint( gradient );
        // The background is filled before super.paint so that the label and children draw on top
        // of it.
        g2d.fillRect( INSETS.left, INSETS.top, getWidth(), getHeight() );
        super.paint( g );
    }

    @Override
    public DisplayableItem clone()
    {
        // The copy gets a cloned attachment but shares the handler. It starts with no mouse
        // listener until initListeners is called, and its activation click count is back at 1.
        return new AttachmentPresenter( attachment.clone(), requestExecuter );
    }

    protected void setActivationClickCount( int activationClickCount )
    {
        this.activationClickCount = activationClickCount;
    }

    /**
     * Callers must invoke this to make the presenter respond to clicks and hovering; construction
     * alone does not.
     */
    public void initListeners()
    {
        if( !mouseListenerInit )
        {
            mouseListenerInit = true;
            addMouseListener( new MouseAdapter()
            {
                @Override
                public void mouseClicked( MouseEvent e )
                {
                    // Popup triggers and any button other than the left one are ignored.
                    if( e.getClickCount() == activationClickCount && !e.isPopupTrigger() && e.getButton() ==  MouseEvent.BUTTON1 ) // only left button
                    {
                        @SuppressWarnings( "unchecked" )
                        ArrayList<AttachmentDescription> toOpen = new ArrayList<>();
                        toOpen.add( attachment );

                        if( isOpenAllowed() )
                        {
                            requestExecuter.openAttachment( toOpen );
                        }
                        else
                        {
                            Msg msg = requestExecuter.getLanguageResources();
                            JOptionPane.showMessageDialog( AttachmentPresenter.this, msg.getMsg( "Open.Error.Message" ),
                                                           msg.getMsg( "Open.Error.Title" ), JOptionPane.ERROR_MESSAGE );
                        }
                    }
                }

                @Override
                public void mouseEntered( MouseEvent e )
                {
                    // Taking focus on hover fires focusGained, which repaints with the selection
                    // color.
                    requestFocus();
                }

                @Override
                public void mouseExited( MouseEvent e )
                {
                    // Handing focus to the parent fires focusLost, which repaints with the plain
                    // control color.
                    getParent().requestFocus();
                }
            } );
        }
    }
    @Override
    public TYPE getType()
    {
        return TYPE.ATTACHMENT;
    }

    public int getKeyValue()
    {
        // The step id serves as the key; a missing step yields -1.
        Integer key = attachment.getStepId();
        return key != null ? key : -1;
    }

    /**
     * Get the the file name and the size for display purpose
     *
     * @param attachment the attachment to display
     * @return the text to display to the user
     */
    private static String getDisplayText( AttachmentDescription attachment )
    {
        // The text is the name followed by the rendered size in parentheses, with a trailing space
        // kept as part of the label.
        return attachment.getFileName() + " (" + AttachmentSizeRenderer.getSize( attachment.getFilesize() ) + ") ";
    }
}
