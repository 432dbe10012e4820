// Stand-in for the platform's ad hoc reporting, written from the program's calls; not the maker's code.
package com.inet.adhoc.client.page;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import com.inet.adhoc.base.i18n.Msg;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;

/**
 * The component of a page of the wizard. The stand-in shows the page's title only.
 */
public class PageComponent extends JPanel {

    private static final long serialVersionUID = 1L;

    private final Page page;

    /**
     * @param page the page
     */
    public PageComponent( Page page ) {
        super( new BorderLayout() );
        this.page = page;
        add( new JLabel( Msg.getMsg( page.getPageType().getI18nKey() ), SwingConstants.CENTER ), BorderLayout.CENTER );
    }

    /**
     * @return the type of the page
     */
    public PageType getPageType() {
        return page.getPageType();
    }

    /**
     * @return the user's choices on the page
     */
    public VO getUserChoices() {
        return page.getUserChoices();
    }
}
