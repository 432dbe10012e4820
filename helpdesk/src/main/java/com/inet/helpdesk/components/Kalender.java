/*
 * Provides a Swing date picker: combo boxes choose year and month and, depending on design, a
 * start time in half-hour steps and an end time, above a hand-painted month sheet showing six
 * weeks with week numbers. One Calendar, cal, holds the selected date and is shared by the combo
 * listener, the sheet and the mouse handler. A combo change clamps the day, updates cal and
 * rebuilds the sheet's grid arrays, which paint draws and mouse presses read to move the
 * highlight. Enter or a double click on the highlighted day notifies the single registered
 * ListSelectionListener, which can then read getSelectedValue.
 */
package com.inet.helpdesk.components;

import com.inet.helpdesk.util.UtilFunctions;

import inet.HelpDeskClient;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class Kalender extends JPanel implements ItemListener
{
	private static final long serialVersionUID = 1L;

	private static Dimension standartDim = null;

	/**
	 * Day number for each of six week rows and seven Monday-first columns; 0 leaves the cell
	 * blank. Filled by setValues.
	 */
	private int[][] fields = new int[6][7];

	/**
	 * Marks the cell of the selected day; setValues and the mouse handler keep at most one cell
	 * true.
	 */
	private boolean[][] highlight = new boolean[6][7];

	/**
	 * Calendar week number per row, drawn in the sheet's first column.
	 */
	private int[]   kws = new int[6];

	/**
	 * Cell width and height in pixels, recomputed by each paint and used by Mouse to map a press
	 * to a cell, so hit testing follows the last painted size.
	 */
	private int   feldLaenge;

	private int   feldHoehe;

	private JComboBox monate;

	private JComboBox jahre;

	private JComboBox uhrzeit;

	private JComboBox zeitBis;

	private JLabel labVon;

	private JLabel labBis;

	/**
	 * Selected date and time; the combos, the sheet and the mouse handler all read and change this
	 * one instance.
	 */
	private Calendar cal;

	private KalenderBlatt blatt;

	/**
	 * Time combos hold two entries per hour, so entry index n means hour n / 2, with minute 30
	 * when n is odd.
	 */
	static final String[] STUNDEN = new String[]{"00","01","02","03","04","05","06","07","08","09","10","11","12","13","14","15","16","17","18","19","20","21","22","23"};

	/**
	 * Selektion wird nur ein Datum angezeigt
	 */
	public static final int DATEONLY    = 2;
	/**
	 * Selektion wird das Datum sowie eine konstante Zeit angezeigt
	 */
	public static final int DATEONETIME  = 3;
	/**
	 * Selektion wird das Datum sowie eine Zeitspanne angezeigt 
	 */
	public static final int DATETWOTIMES = 4;

	/**
	 * Read from the look and feel once when the class loads and shared by all instances.
	 */
	private static Color colorBg      = Color.white;
	private static Color colorFg      = UIManager.getColor( "textText" );
	private static Color colorHFg     = UIManager.getColor( "textHighlightText" );
	private static Color colorHBg     = UIManager.getColor( "textHighlight" );
	private static Color colorOtherDays = Color.blue;
	private static Color colorKWs       = Color.lightGray;
	private static Color headingBg      = UIManager.getColor( "control" );

	private Mouse mouse = null;

	/**
	 * Two-letter weekday names, Monday first, shared by all instances and filled by the first
	 * sheet created.
	 */
	private static String[] headerText = new String[7];

	/**
	 * Non-leap lengths; getMaxDay adds the leap day.
	 */
	private final static int[] MONTH_LENGTHS = new int[]{31, 28, 31, 30, 31, 30, 31,
                                                31, 30, 31, 30, 31};

	private ListSelectionListener  listener;

	/**
	 * With past true the year list holds the two years before the current one, otherwise the two
	 * after. A preselected year outside that span widens the list to reach it. Without a
	 * preselected date and with past false, the start time is one hour from now.
	 */
	public Kalender( Date posibleSelect, int design, boolean past )
	{
		GridBagLayout gridBagLayout = new GridBagLayout();
		setLayout( gridBagLayout );
		GridBagConstraints gbc;

		Calendar cal2 = null;
		if( posibleSelect != null )
		{
			cal2 = Calendar.getInstance();
			cal2.setTime( posibleSelect );
		}
		cal = Calendar.getInstance(HelpDeskClient.getInstanceLocale());

		jahre = new JComboBox();
		int jahr = cal.get( Calendar.YEAR );
		int von, bis;
		if( past )
		{
			von = jahr - 2;
			bis = jahr;
		}
		else
		{
			von = jahr;
			bis = jahr + 2;
		}
		if( cal2 != null )
		{
			jahr = cal2.get( Calendar.YEAR );
			if( jahr > bis )
				bis = jahr;
			else if( jahr < von )
				von = jahr;
			// From here the preselected date, not the current time, seeds the combos and the
			// sheet.
			cal = cal2;
		}
		else if( !past )
			cal.add( Calendar.HOUR_OF_DAY, 1 );
		for( int i = von; i <= bis; i++ )
			jahre.addItem( String.valueOf( i ) );
		// In DATETWOTIMES the year and month combos each span two columns, lining up with the
		// four-column time row below.
		gbc = new GridBagConstraints( 0, 0, ( design == DATETWOTIMES ) ? 2 : 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, UtilFunctions.NULL_INSETS, 0, 0 );
		gridBagLayout.setConstraints( jahre, gbc );
		add( jahre );
		jahre.setSelectedItem( String.valueOf( jahr ) );

		monate = new JComboBox();
		for( int i = 1; i < 13; i++ )
			monate.addItem( HelpDeskClient.getTranslation( "Monat" + i ) );
		gbc = new GridBagConstraints( ( design == DATETWOTIMES ) ? 2 : 1, 0, ( design == DATETWOTIMES ) ? 2 : 1, 1, 1.0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, UtilFunctions.LEFT_ONLY, 0, 0 );
		gridBagLayout.setConstraints( monate, gbc );
		add( monate );
		// Calendar.MONTH is zero-based, matching the combo index.
		monate.setSelectedIndex( cal.get( Calendar.MONTH ) );

		if( design != DATEONLY )
		{
			int gridyPos, gridxPos;
			// DATEONETIME puts the time combo beside the month in the first row; DATETWOTIMES puts
			// it in a second row between the von and bis labels, with zeitBis after bis.
			if( DATEONETIME == design )
			{
				gridyPos = 0;
				gridxPos = 2;
			}
			else
			{
				gridyPos = 1;
				gridxPos = 1;
				labVon = new JLabel( HelpDeskClient.getTranslation( "von" ) + ':' );
				gbc = new GridBagConstraints();
				gbc.gridx = 0;
				gbc.gridy = 1;
				gbc.insets = new Insets( 8, 8, 0, 0 );
				gridBagLayout.setConstraints( labVon, gbc );
				add( labVon );
				labBis = new JLabel( HelpDeskClient.getTranslation( "bis" ) + ':' );
				gbc = new GridBagConstraints();
				gbc.gridx = 2;
				gbc.gridy = 1;
				gbc.insets = new Insets( 8, 0, 0, 0 );
				gridBagLayout.setConstraints( labBis, gbc );
				add( labBis );

				zeitBis = new JComboBox();
				gbc = new GridBagConstraints();
				gbc.gridx = 3;
				gbc.gridy = 1;
				gbc.weightx = 1;
				gbc.fill = GridBagConstraints.HORIZONTAL;
				gbc.insets = new Insets( 8, 0, 0, 8 );
				gridBagLayout.setConstraints( zeitBis, gbc );
				add( zeitBis );
			}
			uhrzeit = new JComboBox();
			for( int i = 0; i < 24; i++ )
			{
				uhrzeit.addItem( STUNDEN[i] + ":00" );
				uhrzeit.addItem( STUNDEN[i] + ":30" );
			}
			gbc = new GridBagConstraints( gridxPos, gridyPos, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
					UtilFunctions.LEFT_ONLY, 0, 0 );
			gridBagLayout.setConstraints( uhrzeit, gbc );
			add( uhrzeit );
			// Index of the half hour containing the time, rounded down: 14:45 gives 14 * 2 + 1 =
			// 29, the 14:30 entry.
			int wert = cal.get( Calendar.HOUR_OF_DAY ) * 2 + ((cal.get( Calendar.MINUTE ) >= 30 ) ? 1:0);
			uhrzeit.setSelectedIndex( wert );
			if( design == DATETWOTIMES )
			{
				// The end list starts at the chosen start, and the listener keeps it in step with
				// later start changes.
				fillBisZeit( wert );
				uhrzeit.addItemListener( this );
			}
		}
		
		// Seconds are zeroed so the returned Date carries only the picked hour and minute.
		cal.set( Calendar.SECOND, 0 );
		blatt = new KalenderBlatt();
		blatt.setFont( new JLabel().getFont() );
		blatt.setValues();
		// The sheet's gridwidth is the design value itself, 2, 3 or 4, matching the columns the
		// rows above use.
		gbc = new GridBagConstraints( 0, ( design != DATETWOTIMES ) ? 1 : 2, design, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, UtilFunctions.TOP_ONLY, 0, 0 );
		gridBagLayout.setConstraints( blatt, gbc );
		add( blatt );

		// Enter anywhere in the focused window confirms the current selection.
		InputMap inputMap = getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW );
		inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 ), "submit" );
		ActionMap actionMap = getActionMap();
		actionMap.put( "submit", new AbstractAction()
		{
			private static final long serialVersionUID = 0L;

			public void actionPerformed( ActionEvent e )
			{
				handleSelection();
			}
		} );

		// Attached last so setting up the combos above does not run itemStateChanged before blatt
		// exists.
		jahre.addItemListener( this );
		monate.addItemListener( this );
	}

	/**
	 * Only one listener is kept; a later call replaces the earlier one.
	 */
	public void addListSelectionListener( ListSelectionListener list )
	{
		listener = list;
	}

	private void handleSelection()
	{
		if( listener != null )
			listener.valueChanged( new ListSelectionEvent( this, 0, 0, false ) );
	}

	/**
	 * Refills the end list from start index von, one entry per half hour up to 23:30, each after
	 * the first labelled with its distance from the start using a comma decimal. For von = 17:
	 * 08:30, 09:00 (0,5 h), 09:30 (1,0 h), 10:00 (1,5 h). For von = 16: 08:00, 08:30 (0,5 h).
	 * Entry k lies k half hours after the start.
	 */
	public void fillBisZeit( int von )
	{
		zeitBis.removeAllItems();
		int start = von / 2;
		int step = 0;
		// An odd index starts on a half hour, so that entry is added alone and the loop continues
		// from the next full hour.
		if( von%2 != 0 )
		{
			zeitBis.addItem( STUNDEN[start++] + ":30" );
			step = 1;
		}
			
		for( int i = start; i < 24; i++ )
		{
			if( step > 0 )
				zeitBis.addItem( STUNDEN[i] + ":00  (" + (step / 2) + ',' + ((step%2)*5) + " h)" );
			else
				zeitBis.addItem(STUNDEN[i] + ":00");
			step++;
			zeitBis.addItem( STUNDEN[i] + ":30  (" + (step / 2) + ',' + ((step%2)*5) + " h)" );
			step++;
		}
	}

	public void itemStateChanged( ItemEvent evt )
	{
		try
		{
			if( evt.getSource() == monate || evt.getSource() == jahre )
			{
				// The day is clamped before month or year is set, because a lenient Calendar would
				// roll over: the 31st moved to a 28-day February becomes the 28th, not a day in
				// March.
				int maxDay = blatt.getMaxDay( monate.getSelectedIndex(), Integer.parseInt( (String)jahre.getSelectedItem() ) );
				if( cal.get( Calendar.DATE ) > maxDay )
					cal.set( Calendar.DATE, maxDay );
				if( evt.getSource() == monate )
					cal.set( Calendar.MONTH, monate.getSelectedIndex() );
				else if( evt.getSource() == jahre )
					cal.set( Calendar.YEAR, Integer.parseInt( (String)jahre.getSelectedItem() ) );
				blatt.setValues();
				blatt.triggerRedraw();
			}
			else if( evt.getSource() == uhrzeit )
			{
				// Each start change rebuilds the end list from the new start index.
				fillBisZeit( uhrzeit.getSelectedIndex() );
			}
		}
		catch( Exception e )
		{
			HelpDeskClient.stacktraceOut( e, "Kalender", null );
		}
	}

	public int getMonat()
	{
		return monate.getSelectedIndex();
	}

	/**
	 * Returns the position in the year list, not the year; setValues compares it with the list
	 * bounds.
	 */
	public int getJahr()
	{
		return jahre.getSelectedIndex();
	}

	public int getJahrValue()
	{
		return Integer.parseInt( (String)jahre.getSelectedItem() );
	}

	/**
	 * Writes the chosen start time into cal and returns it; without a time combo the time is
	 * midnight. The change to cal stays for later calls.
	 */
	public Date getSelectedValue()
	{
		cal.set( Calendar.HOUR_OF_DAY, (uhrzeit==null) ? 0 : uhrzeit.getSelectedIndex() / 2 );
		if( uhrzeit != null && uhrzeit.getSelectedIndex()%2 != 0 )
			cal.set( Calendar.MINUTE, 30 );
		else
			cal.set( Calendar.MINUTE, 0 );
		return cal.getTime();
	}

	/**
	 * An 8-by-7 grid, first column for week numbers and first row for weekday names, painted by
	 * hand from fields, highlight and kws.
	 */
	class KalenderBlatt extends JPanel
	{
		private static final long serialVersionUID = 1L;

		private Font font;

		public KalenderBlatt()
		{
			setLayout( null );
			if( headerText[0] == null )
				loadHeaderText();
		}

		private void loadHeaderText()
		{
			// Only the first two characters of each translation are kept.
			headerText[0] = HelpDeskClient.getTranslation( "Mon" ).substring( 0, 2 );
			headerText[1] = HelpDeskClient.getTranslation( "Dien" ).substring( 0, 2 );
			headerText[2] = HelpDeskClient.getTranslation( "Mi" ).substring( 0, 2 );
			headerText[3] = HelpDeskClient.getTranslation( "Do" ).substring( 0, 2 );
			headerText[4] = HelpDeskClient.getTranslation( "Fri" ).substring( 0, 2 );
			headerText[5] = HelpDeskClient.getTranslation( "Sam" ).substring( 0, 2 );
			headerText[6] = HelpDeskClient.getTranslation( "So" ).substring( 0, 2 );
		}

		public int getMaxDay( int monat, int jahr )
		{
			// -1 is the month before January, which setValues requests for January.
			if( monat == -1 )
				monat = 11;
			int dayCount = MONTH_LENGTHS[monat];
			// Any year divisible by 4 gets a 29-day February.
			if( monat == 1 && ( jahr % 4 == 0 ) )
				dayCount++;
			return dayCount;
		}

		public void setValues()
		{
			boolean after;
			// after is false only for December of the last listed year and before only for January
			// of the first, so those months show blanks instead of days outside the list.
			if( getJahr() < jahre.getItemCount() - 1 )
				after = true;
			else
				after = ( getMonat() != 11 );

			boolean before;
			if( getJahr() > 0 )
				before = true;
			else
				before = ( getMonat() > 0 );

			int dayCount = getMaxDay( cal.get( Calendar.MONTH ), cal.get( Calendar.YEAR ) );
			int lastDayCount = getMaxDay( cal.get( Calendar.MONTH ) - 1, cal.get( Calendar.YEAR ) );
			int tag = cal.get( Calendar.DATE );
			// Converts the Sunday-first weekday to a Monday-first column, Monday 0 through Sunday
			// 6.
			int wochenTag = cal.get( Calendar.DAY_OF_WEEK) - 2;
			if( wochenTag == -1 )
				wochenTag = 6;
			// derErste is the cell just before day 1, so day d lands in cell d + derErste, with
			// derErste between -1 and 6. Example: the 15th on a Wednesday gives 2 - 1 = 1, so day
			// 1 sits in cell 2 and the 15th in cell 16, row 2, column 2.
			int derErste = wochenTag - tag % 7;
			if( derErste < -1 )
				derErste += 7;

			for( int i = 0; i < 42; i++ )
			{
				int zeile = i / 7;
				int spalte = i % 7;
				int tag2 = ( i - derErste );
				// Cells before day 1 count back through the previous month: tag2 0 is its last
				// day.
				if( tag2 < 1 )
				{
					if( before )
						fields[zeile][spalte] = lastDayCount + tag2;
					else
						fields[zeile][spalte] = 0;
				}
				else if( tag2 > dayCount )
				{
					if( after )
						fields[zeile][spalte] = tag2 - dayCount;
					else
						fields[zeile][spalte] = 0;
				}
				else
					fields[zeile][spalte] = tag2;
				// tag lies within the current month, so exactly one cell matches.
				if( tag2 == tag )
				{
					// Each row takes its week from Calendar, for the date whole weeks before or after
					// the current date (none for the row holding it).
					for( int row = 0; row < 6; row++ )
					{
						Calendar other = (Calendar)cal.clone();
						other.add( Calendar.DATE, 7 * ( row - zeile ) );
						kws[row] = other.get( Calendar.WEEK_OF_YEAR );
					}
					highlight[zeile][spalte] = true;
				}
				else
					highlight[zeile][spalte] = false;
			}
			// A last row starting with a day below 10 lies in the following month; a week above 52
			// there is shown as week 1.
			if( kws[5] > 52 && fields[5][0] < 10 )
				kws[5] = 1;
		}

		public void triggerRedraw()
		{
			repaint();
		}

		public Font getFont()
		{
			// The first font found is cached; a later setFont does not replace it.
			if( font == null )
			{
				font = super.getFont();
				if( font == null )
				{
					font = new Font( "Serif", Font.PLAIN, 13 );
					setFont( font );
				}
			}
			return font;
		}

		/**
		 * Skips the default background clear and paints directly.
		 */
		public void update( Graphics g )
		{
			paint( g );
		}

		public void paint( Graphics g )
		{
			Dimension size = getSize();
			// Below 175 pixels wide nothing is drawn and the cell sizes keep their previous
			// values.
			if( size.width < 175 )
				return;
			// Eight columns (week plus seven days) by seven rows (heading plus six weeks); 240 by
			// 210 pixels gives 30 by 30 cells.
			feldLaenge = size.width / 8;
			feldHoehe = size.height / 7;
			g.setColor( colorBg );
			g.fillRect( 0, feldHoehe, size.width, size.height - feldHoehe );
			g.setColor( headingBg );
			g.fillRect( 0, 0, size.width, feldHoehe );
			g.setColor( Color.darkGray );
			g.drawLine( 0, feldHoehe - 1, size.width, feldHoehe - 1 );
			g.setColor( colorFg );
			g.drawRect( 0, 0, size.width - 1, size.height - 1 );
			g.setFont( getFont() );
			FontMetrics fm = getFontMetrics( getFont() );
			g.setColor( colorFg );
			// Baseline that centres the text vertically within a cell height.
			int ypos = fm.getHeight() + ( feldHoehe - fm.getHeight() - fm.getDescent() ) / 2;
			for( int col = 0; col < 7; col++ )
			{
				int weite = fm.stringWidth( headerText[col] );
				g.drawString( headerText[col], ( col + 1 ) * feldLaenge + ( feldLaenge - weite ) / 2, ypos );
			}
			String todraw = "kw";
			g.setColor( colorKWs );
			for( int row = 0; row < 6; row++ )
			{
				todraw = String.valueOf( kws[row] );
				int weite = fm.stringWidth( todraw );
				g.drawString( todraw, ( feldLaenge - weite ) / 2, ypos + ( row + 1 ) * feldHoehe );
			}
			// Color carries across cells: days before the first 1 use colorOtherDays, that 1 in
			// row 0 or 1 switches to colorFg for the current month, and a 1 below row 2, the next
			// month's first day, switches back.
			g.setColor( colorOtherDays );
			for( int row = 0; row < 6; row++ )
			{
				for( int tag = 0; tag < 7; tag++ )
				{
					if( fields[row][tag] > 0 )
					{
						if( fields[row][tag] == 1 )
							g.setColor( colorFg );
						todraw = String.valueOf( fields[row][tag] );
						int weite = fm.stringWidth( todraw );
						if( !highlight[row][tag] )
						{
							if( row > 2 && fields[row][tag] == 1 )
								g.setColor( colorOtherDays );
							g.drawString( todraw, ( tag + 1 ) * feldLaenge + ( feldLaenge - weite ) / 2, ypos + ( row + 1 ) * feldHoehe );
						}
						else
						{
							// Restored so the month coloring continues past the highlighted cell.
							Color lastColor = g.getColor();
							g.setColor( colorHBg );
							g.fillRect( ( tag + 1 ) * feldLaenge, ( row + 1 ) * feldHoehe, feldLaenge, feldHoehe );
							g.setColor( colorHFg );
							g.drawString( todraw, ( tag + 1 ) * feldLaenge + ( feldLaenge - weite ) / 2, ypos + ( row + 1 ) * feldHoehe );
							g.setColor( lastColor );
						}
					}
				}
			}
		}

		/**
		 * The mouse listener exists only while the sheet is displayable; the null check prevents a
		 * second registration.
		 */
		public synchronized void addNotify()
		{
			super.addNotify();
			if( mouse == null )
			{
				mouse = new Mouse();
				addMouseListener( mouse );
			}
		}

		public synchronized void removeNotify()
		{
			super.removeNotify();
			if( mouse != null )
			{
				removeMouseListener( mouse );
				mouse = null;
			}
		}

		/**
		 * Overrides the deprecated AWT preferredSize; the minimum size is the same.
		 */
		public synchronized Dimension preferredSize()
		{
			return getDimension();
		}

		public synchronized Dimension getMinimumSize()
		{
			return getDimension();
		}

		private Dimension getDimension()
		{
			// Computed once from the first sheet's font and kept in a static field shared by every
			// calendar. If "Mo" is 18 pixels wide, cells are 24 pixels and the size is 192 by 168,
			// above the 175-pixel paint limit.
			if( standartDim == null )
			{
				//Calcutates the prefered size of this calendar
				FontMetrics fontMetrics = getFontMetrics( getFont() );
				int col = fontMetrics.stringWidth( "Mo" ) + 6;
				standartDim = new Dimension( col * 8, col * 7 );
			}
			return standartDim;
		}
	}

	class Mouse extends MouseAdapter implements Serializable
	{
		private static final long serialVersionUID = 1L;

		public void mousePressed( MouseEvent event )
		{
			int x = event.getX();
			int y = event.getY();
			// Presses in the heading row or the week-number column are ignored.
			if( y < feldHoehe || x < feldLaenge )
				return;
			// With 30-pixel cells, x = 95 gives 95 / 30 - 1 = 2, the Wednesday column.
			x = x / feldLaenge - 1;
			y = y / feldHoehe - 1;
			if( x > 6 || y > 5 )
				return;
			if( fields[y][x] > 0 && !highlight[y][x] )
			{
				// Clears the one highlighted cell; setting i to 10 ends the outer loop too.
				for( int i = 0; i < 6; i++ )
				{
					for( int tag = 0; tag < 7; tag++ )
					{
						if( highlight[i][tag] )
						{
							highlight[i][tag] = false;
							i = 10;
							break;
						}
					}
				}
				// A number above 10 in the top row is a previous-month day, and one below 20 in
				// rows 4 and 5 a next-month day; cal moves one month back or forward, crossing the
				// year at January or December. The combos and grid stay unchanged and only the
				// highlight moves.
				if( y == 0 && fields[y][x] > 10 )
				{
					if( getMonat() > 0 )
						cal.set( Calendar.MONTH, getMonat() - 1 );
					else
					{
						cal.set( Calendar.MONTH, Calendar.DECEMBER );
						if( getJahrValue() == cal.get( Calendar.YEAR ) )
							cal.set( Calendar.YEAR, getJahrValue() - 1 );
					}
				}
				else if( y > 3 && fields[y][x] < 20 )
				{
					if( getMonat() < 11 )
						cal.set( Calendar.MONTH, getMonat() + 1 );
					else
					{
						cal.set( Calendar.MONTH, Calendar.JANUARY );
						if( getJahrValue() == cal.get( Calendar.YEAR ) )
							cal.set( Calendar.YEAR, getJahrValue() + 1 );
					}
				}
				else if( getJahrValue() != cal.get( Calendar.YEAR ) )
					cal.set( Calendar.YEAR, getJahrValue() );
				cal.set( Calendar.DATE, fields[y][x] );
				highlight[y][x] = true;
				blatt.triggerRedraw();
			}
			else if( highlight[y][x] && event.getClickCount() > 1 )
				handleSelection();
		}
	}
}
