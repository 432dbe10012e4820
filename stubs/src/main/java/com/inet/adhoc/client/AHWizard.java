// Stand-in for the platform's ad hoc reporting, written from the program's calls; not the maker's code.
package com.inet.adhoc.client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.swing.JPanel;
import javax.swing.SwingWorker;

import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.client.page.PageChangeListener;
import com.inet.adhoc.client.page.PageComponent;
import com.inet.adhoc.io.IRequest;
import com.inet.adhoc.io.IResponse;

/**
 * The ad hoc wizard: it sends the requests of its buttons to the server and shows the page of each answer.
 * Its property "PROP_PAGE_CHANGE" changes when another page shows.
 */
public class AHWizard extends JPanel implements ActionListener {

    private static final long serialVersionUID = 1L;

    private final AHConfig config;

    private final AHButtonBar buttonBar = new AHButtonBar( true );

    private final List<PageChangeListener> pageChangeListeners = new ArrayList<>();

    private final Map<String, ActionListener> commandListeners = new HashMap<>();

    private final JPanel pagePanel = new JPanel( new BorderLayout() );

    private PageComponent currentPage;

    private final ActionListener updatePageListener = e -> {
        if( e.getSource() instanceof IResponse ) {
            showPage( ( (IResponse)e.getSource() ).getCurrentPage() );
        }
    };

    /**
     * @param config the settings of the client
     */
    public AHWizard( AHConfig config ) {
        super( new BorderLayout() );
        this.config = config;
        add( pagePanel, BorderLayout.CENTER );
        add( buttonBar, BorderLayout.SOUTH );
        buttonBar.setActionListener( this );
        setPreferredSize( new Dimension( 700, 500 ) );
        startWizard();
    }

    /**
     * @return the settings of the client
     */
    public AHConfig getConfig() {
        return config;
    }

    /**
     * @return the buttons
     */
    public AHButtonBar getButtonBar() {
        return buttonBar;
    }

    /**
     * @return the title of the wizard
     */
    public String getTitleText() {
        return "Ad Hoc Reporting";
    }

    /**
     * @return the page shown, or null
     */
    public PageComponent getCurrentPageComponent() {
        return currentPage;
    }

    /**
     * @param listener told when another page shows
     */
    public void addPageChangeListener( PageChangeListener listener ) {
        pageChangeListeners.add( listener );
    }

    /**
     * @param listener gets the given commands of the buttons instead of the wizard
     * @param commands the action commands
     */
    public void setActionListener( ActionListener listener, String[] commands ) {
        for( String command : Arrays.asList( commands ) ) {
            commandListeners.put( command, listener );
        }
    }

    /**
     * @return shows the page of the answer that is the source of the event
     */
    public ActionListener getUpdatePageListener() {
        return updatePageListener;
    }

    /**
     * Starts again without a page.
     */
    public void startWizard() {
        showPage( null );
        buttonBar.getButton( "ACTION_BACK" ).setEnabled( false );
        buttonBar.getButton( "ACTION_NEXT" ).setEnabled( false );
        buttonBar.getButton( "ACTION_FINISH" ).setEnabled( false );
    }

    private void showPage( Page page ) {
        PageType old = currentPage == null ? null : currentPage.getPageType();
        pagePanel.removeAll();
        currentPage = page == null || page.getPageType() == null ? null : new PageComponent( page );
        if( currentPage != null ) {
            pagePanel.add( currentPage, BorderLayout.CENTER );
        }
        pagePanel.revalidate();
        pagePanel.repaint();
        if( currentPage != null ) {
            firePropertyChange( "PROP_PAGE_CHANGE", old, currentPage.getPageType() );
            for( PageChangeListener l : new ArrayList<>( pageChangeListeners ) ) {
                l.notifyPageChange( currentPage.getPageType() );
            }
        }
    }

    /**
     * Sends a request in the background; the listener gets an event with the answer as source.
     * @param request the request
     * @param listener gets the answer; failures go to the message adapter
     */
    public void executeRequest( final IRequest request, final ActionListener listener ) {
        executeRequest( request, listener, request.getCommand() == null ? "" : request.getCommand().name() );
    }

    /**
     * Sends a request in the background; the listener gets an event with the answer as source.
     * @param request the request
     * @param listener gets the answer; failures go to the message adapter
     * @param command the action command of the event
     */
    public void executeRequest( final IRequest request, final ActionListener listener, final String command ) {
        new SwingWorker<IResponse, Void>() {
            @Override
            protected IResponse doInBackground() throws Exception {
                return config.getReqHandler().handleRequest( request, false );
            }

            @Override
            protected void done() {
                try {
                    listener.actionPerformed( new ActionEvent( get(), ActionEvent.ACTION_PERFORMED, command ) );
                } catch( ExecutionException e ) {
                    Throwable th = e.getCause();
                    config.getMessageAdapter().showMessage( AHWizard.this, null, th.getMessage(), th, 0 );
                } catch( InterruptedException e ) {
                    Thread.currentThread().interrupt();
                }
            }
        }.execute();
    }

    /**
     * Asks the server for a page again and shows it.
     * @param pageType the page
     */
    public void actionGetPage( PageType pageType ) {
        executeRequest( config.getReqFactory().createReloadRequest( pageType ), updatePageListener );
    }

    @Override
    public void actionPerformed( ActionEvent e ) {
        String command = e.getActionCommand();
        ActionListener delegate = commandListeners.get( command );
        if( delegate != null ) {
            delegate.actionPerformed( e );
            return;
        }
        if( currentPage == null ) {
            return;
        }
        if( "ACTION_NEXT".equals( command ) ) {
            executeRequest( config.getReqFactory().createPageRequest( currentPage.getPageType(), PageType.Next,
                                                                      currentPage.getUserChoices(), false ), updatePageListener );
        }
    }
}
