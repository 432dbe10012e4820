/*
 * Serves the rows of a history table, one ReaStep per row, and the column layout for that table.
 * Steps enter through addTopReaStep or addReaStep, which also link each step back to this model;
 * clear unlinks them and detaches their editors. getValueAtIntern resolves a row index through
 * getReaStep and hands the step to getValueAt, which derives each column's value: shared expand
 * and attachment images, shortened detail text, time-only values and durations in minutes.
 * getColumnModel builds the default columns, merges them with the saved user layout and keeps the
 * result in dtcm. handleConfigChange writes that layout back under configName, and
 * handleColumnModelReset clears it and rebuilds.
 */
package com.inet.helpdesk.components.auftrag;

import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.components.MinutenFormat;
import com.inet.helpdesk.components.table.CopyStringRenderer;
import com.inet.helpdesk.components.table.ExtendedTableColumn;
import com.inet.helpdesk.components.table.FormatTableCellRenderer;
import com.inet.helpdesk.components.table.SortableImage;
import com.inet.helpdesk.components.table.TableSortModel;
import com.inet.helpdesk.core.components.DisplayableItem;
import com.inet.helpdesk.core.provider.ResourceCache;
import com.inet.helpdesk.util.ComponentAdjustment;

import inet.HelpDeskClient;

import java.awt.Container;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.Format;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableColumnModel;

/**
 * TableModel für die Auftragsbearbeitung (Reasteps)
 */
final public class HistorieTableModel extends TableSortModel {

	private static final long serialVersionUID = 1L;

	/**
	 * Client
	 */
	private HelpDeskClient startClass;

    /**
     * Column Model des Table
     */
    private DefaultTableColumnModel dtcm;

    /**
     * Konfigurationsname im Configfile
     */
    private String configName;

    /**
     * Sortierbare Bilder
     */
    private SortableImage expandImage, collapsedImage, noImage, attachmentImage;
    
    /**
     * Tree
     */
    final public static int TREE = 0;
    /**
     * Icon
     */
    final public static int ICON = 1;
    /**
     * Attachments
     */
    final public static int ATTACHMENTS = 2;
    /**
     * Aktion
     */
    final public static int AKTION = 3;
    /**
     * Wer
     */
    final public static int WER = 4;
    /**
     * Was 
     */
    final public static int DETAILS = 5;
    /**
     * Von
     */
    final public static int VON_DATE = 6;
    /**
     * Von
     */
    final public static int VON_TIME = 7;
    /**
     * Von
     */
    final public static int VON_TIMESTAMP = 8;
    /**
     * Bis
     */
    final public static int BIS_DATE = 9;
    /**
     * Bis
     */
    final public static int BIS_TIME = 10;
    /**
     * Bis
     */
    final public static int BIS_TIMESTAMP = 11;
    /**
     * Email Absender
     */
    final public static int EMAIL_ABSENDER = 12;
    /**
     * Email An
     */
    final public static int EMAIL_AN = 13;
    /**
     * Email Cc
     */
    final public static int EMAIL_CC = 14;
    /**
     * Email Bcc
     */
    final public static int EMAIL_BCC = 15;
    /**
     * Anlagen-ID
     */
    final public static int ANLAGEN_ID = 16;
    /**
     * Dauer
     */
    final public static int BEARBEITUNG = 17;
    /**
     * Dummy
     */
    final public static int DUMMY = 18;
    /**
     * Editor-Access
     */
    final public static int EDITOR = 19; 
    /**
     * ReaStep-Access
     */
    final public static int REA_SCHRITT = 20; 

    /**
     * Pixel size of the tree column, used for its width, minimum and maximum; getColumnCount also
     * adds 5 to it.
     */
    final private static int TREE_SIZE = 14;
    
    /**
     * Erzeugt eine Tabelle ohne Daten
     * @param startClass Client
     */
    public HistorieTableModel( HelpDeskClient startClass ) {
        // Each image is built once and shared by all rows, so a cell value can be recognised by
        // identity, as AttachmentCpoyRenderer does with attachmentImage.
        this.startClass = startClass;
        // The same key is used to load the user column layout in getColumnModel, save it in
        // handleConfigChange and clear it in handleColumnModelReset.
        configName = "HistorieTable"; //$NON-NLS-1$
        this.expandImage = new SortableImage( (Icon)UIManager.get( "Tree.expandedIcon" ), 0 ); //$NON-NLS-1$
        this.collapsedImage = new SortableImage( (Icon)UIManager.get( "Tree.collapsedIcon" ), 1 ); //$NON-NLS-1$
        this.noImage = new SortableImage( null, 2 );
        this.attachmentImage = new SortableImage( ResourceCache.getResourceImage( "bueroklammer_16.gif" ), 1 ); //$NON-NLS-1$
    }

    /**
     * Fügt einen neuen Schritt am Anfang ein
     * @param step ReaStep
     */
    void addTopReaStep( ReaStep step ) {
        // Inserting at index 0 shifts every existing step's model index up by one, while the event
        // reports only row 0 as new.
        rows.insertElementAt( step, 0 );
        // The back reference set here is removed again in clear, so a step is linked only while it
        // is in rows.
        step.setModel(this);
        super.fireTableRowsInserted( 0, 0 ); 
    }
    
    /**
     * Fügt einen neuen Schritt am Ende ein
     * @param step
     */
    public void addReaStep( ReaStep step ) {
        // The size is read before the add, so it equals the new step's index; with 3 rows the step
        // lands at index 3 and rows 3 to 3 are reported.
        int rowCount = rows.size();
        rows.add( step);
        step.setModel(this);
        super.fireTableRowsInserted( rowCount, rowCount ); 
    }
    
    /**
     * Löscht alles
     *
     */
    public void clear() {
    	// Each step's editor component is removed from its parent container before the rows are
    	// dropped, so no editor stays placed in the table after its step is gone.
    	for( int i = 0; i < rows.size(); i++ ) {
    		ReaStep step = getReaStep( i );
    		HistorieEditor editor = step.getEditor();
    		if( editor != null ) {
    			Container container = editor.getParent();
    			if( container != null ) {
    				container.remove( editor );
    			}
    		}
    		// Unlinks the step, mirroring setModel(this) in the add methods.
    		step.setModel( null );
    	}
        rows.clear();
        // One data-changed event replaces individual row deletions, because the whole list is
        // emptied at once.
        super.fireTableDataChanged();
    }
    
    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getColumnCount()
     */
    public int getColumnCount() {
        // 14 + 5 gives 19 columns, covering indexes TREE (0) through DUMMY (18). EDITOR (19) and
        // REA_SCHRITT (20) get no column, yet HistorieTableUI still requests them through
        // getValueAt.
        return TREE_SIZE + 5; 
    }

    /**
     * Liefert einen Reastep 
     * @param rowIndex Zeilennummer
     * @return ReaStep
     */
    public ReaStep getReaStep( int rowIndex ) {
        // The rows list supports insertElementAt, which is the Vector API, and Vector.get throws
        // ArrayIndexOutOfBoundsException for negative or too large indexes. That exception is
        // mapped to null, and both getValueAt and setValueAtIntern accept a null step.
        try {
            return (ReaStep)rows.get( rowIndex );
        } catch (ArrayIndexOutOfBoundsException ex ) {
            return null;
        }
    }
  
    /**
     * Ermittelt aus einem ReaStep, ob dieses Element gelöscht wurde und wenn nicht, den View-Index
     * @param reaStep ReaStep
     * @return View-Index
     */
    public int getRowView(ReaStep reaStep) {
    	// A step that is no longer in rows gives indexOf -1, which is passed unchanged to
    	// getViewIndex.
    	return getViewIndex(this.rows.indexOf(reaStep));
    }
  
    
    /* (non-Javadoc)
     * @see com.inet.helpdesk.components.table.TableSortModel#getValueAtIntern(int, int)
     */
    protected Object getValueAtIntern(int rowIndex, int columnIndex) {
        // Values are always derived from the step object, so changes to a step show up on the next
        // read without any value being stored in the model.
        return getValueAt( getReaStep( rowIndex ), columnIndex );
    }
    
    /* (non-Javadoc)
     * @see com.inet.helpdesk.components.table.TableSortModel#setValueAtIntern(java.lang.Object, int, int)
     */
    public void setValueAtIntern(Object value, int rowIndex, int columnIndex) {
    	// Only WER, DETAILS and the four email columns can be written. Each value is cast to
    	// String, so any other type raises ClassCastException.
    	ReaStep row = getReaStep(rowIndex);
    	
    	// A row index out of range yields a null step, and the write is then silently skipped.
    	if (row == null) {
    		return;
    	}

    	switch (columnIndex) {
		case WER: {
			row.setWer((String)value);
			break;
		}
		case DETAILS: {
			row.setDescription((String)value);
			break;
		}
		// The von and bis columns are derived from timestamps and get no setter, so they are
		// rejected exactly like unknown columns.
		case VON_DATE:
		case VON_TIME:
		case VON_TIMESTAMP:
		case BIS_DATE:
		case BIS_TIME:
		case BIS_TIMESTAMP:
			throw new IllegalStateException("Not supported column: " + columnIndex);
        case HistorieTableModel.EMAIL_ABSENDER: {
        	row.setEmailAbsender((String)value);
        	break;
        }
        case HistorieTableModel.EMAIL_AN: {
        	row.setEmailAn((String)value);
        	break;
        }
        case HistorieTableModel.EMAIL_CC: {
        	row.setEmailCC((String)value);
        	break;
        }
        case HistorieTableModel.EMAIL_BCC: {
        	row.setEmailBCC((String)value);
        	break;
        }
		default:
			throw new IllegalStateException("Not supported column: " + columnIndex);
		}
	}

    /**
     * Liefert einen bestimmte Wert zu einem ReaStep
     * @param row ReaStep
     * @param columnIndex Spalte
     * @return Wert
     */
    protected Object getValueAt( ReaStep row, int columnIndex ) {
    	// An out-of-range row arrives here as null and produces null for every column.
    	if( row == null ) {
    		return null;
    	}
        
        switch( columnIndex ) {
            // Only expandable steps show an expanded or collapsed image, depending on isExpand;
            // all other steps show the shared empty image.
            case TREE: {
                if( row.isExpandable() ) {
                    if (row.isExpand()) {
                        return expandImage;
                    } else {
                        return collapsedImage;
                    }
                } else {
                    return noImage;
                }
            }
            case ICON: {
                return row.getIcon();
            }
            // A missing list and an empty list are treated alike and both show the empty image.
            case ATTACHMENTS: {
            	ArrayList<DisplayableItem> attchments = row.getAttachments();
            	if( attchments != null && attchments.size() != 0 ) {
                    return attachmentImage;
                }      
                return noImage;
            }
            case AKTION: {
                return row.getAktion().getName();
            }
            case WER: {
                return row.getWer(); 
            }
            case DETAILS: {
            	// A non-empty description always wins over the raw text in getWas.
            	String description = row.getDescription(); 
            	if( description != null && description.length() > 0 ) {
            		return description;
                }      
            	
            	String details;
            	
            	// HTML content is reduced to plain text before shortening, so markup does not
            	// count toward the 150-character limit.
            	boolean isHTML =row.isHtml();
            	if( isHTML ) {
            		details = HtmlConverter.html2text(row.getWas());
            	} else {
                	details =row.getWas(); 
                }
                
                if( details != null ) {
                    // Text longer than 150 characters keeps its first 150 and gains "...", so a
                    // 200-character text becomes 153 characters. Newlines are turned into spaces
                    // only after that, so the length stays the same.
                    if( details.length() > 150 ) {
                        details = details.substring( 0, 150 ) + "..."; //$NON-NLS-1$
                    }
                    details = details.replace('\n', ' ');  
                }
                return details;
            }
            // The date and timestamp columns both return the full Timestamp; they differ only in
            // the formats given to their renderers in getColumnModel.
            case VON_DATE:
            case VON_TIMESTAMP: 
                return row.getVon();
            // Only hours, minutes and seconds are copied, so the date and fractions are dropped;
            // 14:05:30.250 becomes 14:05:30, and sorting compares time of day only.
            case VON_TIME: {
                Timestamp ts = row.getVon();
                if( ts != null )
                    return new Time( ts.getHours(), ts.getMinutes(), ts.getSeconds() );
                return null;
            }
            case BIS_DATE:
            case BIS_TIMESTAMP:
                return row.getBis(); 
            // Same time-of-day reduction as VON_TIME, applied to the end timestamp.
            case BIS_TIME: {
                Timestamp ts = row.getBis();
                if( ts != null )
                    return new Time( ts.getHours(), ts.getMinutes(), ts.getSeconds() );
                return null;
            }
            case HistorieTableModel.EMAIL_ABSENDER: {
            	return row.getEmailAbsender();
            }
            case HistorieTableModel.EMAIL_AN: {
            	return row.getEmailAn();
            }
            case HistorieTableModel.EMAIL_CC: {
            	return row.getEmailCC();
            }
            case HistorieTableModel.EMAIL_BCC: {
            	return row.getEmailBCC();
            }
            case ANLAGEN_ID: { 
            	// The numeric id is boxed so the ANLAGEN_ID renderer and the comparator receive an
            	// object.
            	return new Integer( row.getReaId() );
            }
            case BEARBEITUNG: {
            	// Duration in whole minutes: the millisecond difference is divided by 60000 and
            	// truncated, so 90 seconds gives 1. If bis lies before von the result is negative,
            	// and a missing timestamp on either side gives 0.
            	int differenz = 0;
            	Timestamp start = row.getVon();
            	Timestamp ende = row.getBis();
            	if ((start != null) && (ende != null)) {
            		long startDiff = ende.getTime() - start.getTime();
            		differenz =  (int)(startDiff / (1000 * 60));
            	}
            	return differenz;
            }
            // These two indexes have no visible column; HistorieTableUI reads them to position a
            // step's editor and to toggle expansion.
            case HistorieTableModel.EDITOR: {
            	return row.getEditor();
            }
            case HistorieTableModel.REA_SCHRITT: {
            	return row;
            }
        }
        // DUMMY and any unknown index end up here and yield null.
        return null;
    }

    /**
     * Erzeugt das Column Model und lädt die Benutzerkonfiguration der Spalten
     * @return Column Model
     */
    protected DefaultTableColumnModel getColumnModel() {
        
        // The array is indexed by the column constants, so the order in which columns are built
        // below does not matter; every slot from 0 to 18 is filled.
        ExtendedTableColumn currentColumns[] = new ExtendedTableColumn[getColumnCount()];
                                
        currentColumns[TREE] = new ExtendedTableColumn( TREE );
        ExtendedTableColumn col = currentColumns[TREE];
        col.setVisible( true );
        // Width, maximum and minimum are all set to TREE_SIZE, together with not resizable and
        // fixed, so the tree column stays exactly 14 pixels wide.
        col.setWidth ( TREE_SIZE );
        col.setMaxWidth ( TREE_SIZE );
        col.setMinWidth ( TREE_SIZE );
        col.setCellRenderer( new FormatTableCellRenderer(null) ); 
        col.setFixed(true);
        col.setResizable(false);
        // Sorting by this column compares the SortableImage values returned for TREE.
        setClassComparator( TREE, TableSortModel.COMPARABLE_COMAPRATOR );
        col.setLabels( " ", "+/-" ); //$NON-NLS-1$ //$NON-NLS-2$
        
        col = currentColumns[ICON] = new ExtendedTableColumn( ICON );
        col.setVisible( true );
        col.setWidth( 22 ); 
        col.setMaxWidth( 22 ); 
        col.setMinWidth( 22 ); 
        col.setResizable(false);
        HelpdeskActionRenderer statusRenderer = new HelpdeskActionRenderer();
        // The client is passed to the icon renderer as its image provider.
        statusRenderer.setImageProvider( startClass );
        col.setCellRenderer( statusRenderer ); 
        col.setLabels( " ", HelpDeskClient.getTranslation( "Symbol" ) ); //$NON-NLS-1$ //$NON-NLS-2$

        col = currentColumns[ATTACHMENTS] = new ExtendedTableColumn( ATTACHMENTS );
        col.setVisible( true );
        col.setWidth( 22 );
        col.setMaxWidth( 22 );
        col.setMinWidth( 22 );
        col.setResizable(false);
        // This renderer supplies the copied text for this column, an "x" or an empty string.
        col.setCellRenderer( new AttachmentCpoyRenderer() );
        setClassComparator( ATTACHMENTS, TableSortModel.COMPARABLE_COMAPRATOR );
        col.setLabels( ResourceCache.getResourceImage( "bueroklammer_16.gif" ), HelpDeskClient.getTranslation( "Anlagen" ) ); //$NON-NLS-1$ //$NON-NLS-2$ 

        col = currentColumns[AKTION] = new ExtendedTableColumn( AKTION );
        col.setVisible( true );
        col.setInitialWidth( 50 );
        col.setLabels( HelpDeskClient.getTranslation( "AktBezeichnung" ) ); //$NON-NLS-1$ 
        
        // The translated label is fetched once and reused by the three von columns.
        String von = HelpDeskClient.getTranslation( "von" ); //$NON-NLS-1$
        col = currentColumns[VON_DATE] = new ExtendedTableColumn( VON_DATE );
        col.setVisible( false );
        col.setInitialWidth( 20 );
        col.setLabels( von, von + " (" + HelpDeskClient.getTranslation( "Datum" ) + ")" ); //$NON-NLS-1$ //$NON-NLS-2$
        col.setCellRenderer(new FormatTableCellRenderer( HelpDeskClient.getFormatInstance( 1 ) ));
        setClassComparator( VON_DATE, TableSortModel.COMPARABLE_COMAPRATOR );
        
        col = currentColumns[VON_TIME] = new ExtendedTableColumn( VON_TIME );
        col.setVisible( false );
        col.setInitialWidth( 10 );
        col.setLabels( von, von + " (" + HelpDeskClient.getTranslation( "Zeit" ) + ")" ); //$NON-NLS-1$ //$NON-NLS-2$
        col.setCellRenderer(new FormatTableCellRenderer( HelpDeskClient.getFormatInstance( 5 ) ));
        setClassComparator( VON_TIME, TableSortModel.COMPARABLE_COMAPRATOR );
        
        col = currentColumns[VON_TIMESTAMP] = new ExtendedTableColumn( VON_TIMESTAMP );
        col.setVisible( true );
        // This format instance is kept because it serves the von timestamp renderer and also sets
        // the start width of both timestamp columns.
        final Format format = HelpDeskClient.getFormatInstance( 11 );
        col.setLabels( von, von + " (" + HelpDeskClient.getTranslation( "DatumZeit" ) + ")" ); //$NON-NLS-1$ //$NON-NLS-2$
        col.setCellRenderer( new FormatTableCellRenderer(HelpDeskClient.getFormatInstance( 10 ), format));
        col.setInitialWidth( ComponentAdjustment.getMaxDateLength(null, format) );
        setClassComparator( VON_TIMESTAMP, TableSortModel.COMPARABLE_COMAPRATOR );
        
        String bis = HelpDeskClient.getTranslation( "bis" ); //$NON-NLS-1$ 
        col = currentColumns[BIS_DATE] = new ExtendedTableColumn( BIS_DATE );
        col.setVisible( false );
        col.setInitialWidth( 20 );
        col.setLabels( bis, bis + " (" + HelpDeskClient.getTranslation( "Datum" ) + ")" ); //$NON-NLS-1$ //$NON-NLS-2$
        col.setCellRenderer(new FormatTableCellRenderer( HelpDeskClient.getFormatInstance( 1 ) ));
        setClassComparator( BIS_DATE, TableSortModel.COMPARABLE_COMAPRATOR );
        
        col = currentColumns[BIS_TIME] = new ExtendedTableColumn( BIS_TIME );
        col.setVisible( false );
        col.setInitialWidth( 10 );
        col.setLabels( bis, bis + " (" + HelpDeskClient.getTranslation( "Zeit" ) + ")" ); //$NON-NLS-1$ //$NON-NLS-2$
        col.setCellRenderer(new FormatTableCellRenderer( HelpDeskClient.getFormatInstance( 5 ) ));
        setClassComparator( BIS_TIME, TableSortModel.COMPARABLE_COMAPRATOR );
        
        col = currentColumns[BIS_TIMESTAMP] = new ExtendedTableColumn( BIS_TIMESTAMP );
        col.setVisible( true );
        col.setLabels( bis, bis + " (" + HelpDeskClient.getTranslation( "DatumZeit" ) + ")" ); //$NON-NLS-1$ //$NON-NLS-2$
        col.setCellRenderer( new FormatTableCellRenderer(HelpDeskClient.getFormatInstance( 10 ), HelpDeskClient.getFormatInstance( 11 )));
        // The width comes from the von column's format, so both timestamp columns start equally
        // wide.
        col.setInitialWidth( ComponentAdjustment.getMaxDateLength(null, format) );
        setClassComparator( BIS_TIMESTAMP, TableSortModel.COMPARABLE_COMAPRATOR );
        
        col = currentColumns[DETAILS] = new ExtendedTableColumn( DETAILS );
        col.setVisible( true );
        col.setInitialWidth( 150 );
        col.setLabels( HelpDeskClient.getTranslation( "was" ) ); //$NON-NLS-1$ 

        col = currentColumns[WER] = new ExtendedTableColumn( WER );
        col.setVisible( true );
        col.setInitialWidth( 50 );
        col.setCellRenderer( new WhoCellRenderer() ); 
        col.setLabels( HelpDeskClient.getTranslation( "Wer" ) ); //$NON-NLS-1$ 
        
        col = currentColumns[EMAIL_ABSENDER] = new ExtendedTableColumn( EMAIL_ABSENDER );        
        col.setVisible( true );
        col.setInitialWidth( 50 );
        col.setLabels( HelpDeskClient.getTranslation( "Absender" ) ); //$NON-NLS-1$ 

        col = currentColumns[EMAIL_AN] = new ExtendedTableColumn( EMAIL_AN );
        col.setVisible( true );
        col.setInitialWidth( 50 );
        col.setLabels( HelpDeskClient.getTranslation( "An" ) ); //$NON-NLS-1$ 

        col = currentColumns[EMAIL_CC] = new ExtendedTableColumn( EMAIL_CC );
        col.setVisible( false );
        col.setInitialWidth( 50 );
        col.setLabels( "Cc" ); //$NON-NLS-1$

        col = currentColumns[EMAIL_BCC] = new ExtendedTableColumn( EMAIL_BCC );
        col.setVisible( false );
        col.setInitialWidth( 50 );
        col.setLabels( "Bcc" ); //$NON-NLS-1$
        
        col = currentColumns[ANLAGEN_ID] = new ExtendedTableColumn( ANLAGEN_ID );
        col.setCellRenderer( new FormatTableCellRenderer( HelpDeskClient.getFormatInstance( 12 ) ) );
        col.setVisible( false );
        col.setInitialWidth( 30 );
        col.setLabels( HelpDeskClient.getTranslation( "Anlagen-ID" ) ); //$NON-NLS-1$ 
        
        col = currentColumns[BEARBEITUNG] = new ExtendedTableColumn( BEARBEITUNG );
        // The renderer formats the integer minute count that getValueAt returns for BEARBEITUNG.
        col.setCellRenderer( new FormatTableCellRenderer( new MinutenFormat(), null ) );
        col.setVisible( false );
        col.setInitialWidth( 30 );
        col.setMaxWidth( 60 );
        col.setLabels( HelpDeskClient.getTranslation( "Dauer" ) ); //$NON-NLS-1$ 
        setClassComparator( BEARBEITUNG, TableSortModel.COMPARABLE_COMAPRATOR );
        
        // DUMMY is visible, fixed and zero-width, and getValueAt returns null for it.
        col = currentColumns[DUMMY] = new ExtendedTableColumn( DUMMY );
        col.setVisible( true );
        col.setFixed(true);
        col.setInitialWidth( 0 );
        col.setMinWidth( 0 );
        
        // The merged model is kept in dtcm because handleConfigChange saves exactly this object.
        // This model is then registered as a listener for its column changes.
        dtcm = ExtendedTableColumn.loadUserTableDefinition( startClass, configName, currentColumns );
        dtcm.addColumnModelListener( this );
        return dtcm;
    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#isCellEditable(int, int)
     */
    public boolean isCellEditable(int row, int column) {
    	// No cell is editable through the table, so setValueAtIntern is reached only by direct
    	// calls.
    	return false;
    }

    /* (non-Javadoc)
     * @see com.inet.helpdesk.components.table.TableSortModel#handleColumnModelReset()
     */
    protected void handleColumnModelReset() {
        // The stored option is overwritten before getColumnModel runs, because getColumnModel
        // reads that same option through loadUserTableDefinition. Doing it the other way round
        // would let the rebuild read the layout being reset.
        startClass.setUserOption( configName, "" ); //$NON-NLS-1$
        DefaultTableColumnModel columnModel = getColumnModel();
        // The new column model is installed on the table that owns this model's header, replacing
        // the old one.
        getTableHeader().getTable().setColumnModel( columnModel );
    }

    /* (non-Javadoc)
     * @see com.inet.helpdesk.components.table.TableSortModel#handleConfigChange()
     */
    protected void handleConfigChange() {
        // Saves dtcm, so getColumnModel must have run at least once before this is called.
        startClass.setUserOption( configName, ExtendedTableColumn.saveUserTableDefinition( dtcm, true ) );
    }

    /**
     * Renderer für die Anlagen-Spalte, liefert beim Kopieren "x" für Zeilen mit Anlagen
     */
    class AttachmentCpoyRenderer extends FormatTableCellRenderer implements CopyStringRenderer {
		public AttachmentCpoyRenderer() {
			super(null);
		}

		public String getSimpleFormattedValue(Object value) {
	    	// Identity comparison works because getValueAt returns the single shared
	    	// attachmentImage instance for every row with attachments.
	    	if( value == attachmentImage ) {
	    		return "x"; //$NON-NLS-1$
	    	}
	    	return ""; //$NON-NLS-1$
		}
    }
}
