package inet;

import javax.swing.JComponent;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

/**
 * A repaint manager that reports each repaint that is asked for outside the event dispatch thread (switched on by
 * the system property REPORT_EDT_VIOLATIONS=true).
 */
public class EDTViolationRepaintManager extends RepaintManager {

    @Override
    public synchronized void addInvalidComponent( JComponent component ) {
        checkThread( component );
        super.addInvalidComponent( component );
    }

    @Override
    public void addDirtyRegion( JComponent component, int x, int y, int w, int h ) {
        checkThread( component );
        super.addDirtyRegion( component, x, y, w, h );
    }

    private static void checkThread( JComponent component ) {
        if( !SwingUtilities.isEventDispatchThread() && component.isShowing() ) {
            new IllegalStateException( "EDT violation: " + component.getClass().getName() ).printStackTrace();
        }
    }
}
