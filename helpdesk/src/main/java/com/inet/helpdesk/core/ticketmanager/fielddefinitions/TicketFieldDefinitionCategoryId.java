/*
 * Defines the ticket category field: how it is edited, listed, shown, parsed back, grouped and
 * sorted. All of it resolves category ids through the CategoryManager singleton. A category is
 * shown by its backslash-separated path, with spaces put around each separator. getDisplayValue
 * and valueFromDisplayValue convert between that text form and the stored form. The edit
 * definition reads and writes the value as a JSON SelectOption. The select list arranges
 * categories as a tree and hides hidden subtrees from non-supporters.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.field.ConfigurableDefaultValue;
import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketfieldsettings.ConfigurableMandatoryField;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.ui.model.ByIDSortGroupInformation;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldSortedIteratorDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.JoinIndexIterator;
import com.inet.helpdesk.core.ticketmanager.ui.model.SelectEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.SortGroup;
import com.inet.helpdesk.core.ticketmanager.ui.model.SortGroupInformation;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.search.index.IndexSearchEngine;

import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@link TicketFieldDefinition} for the CategoryID
 */
public class TicketFieldDefinitionCategoryId extends AbstractTicketFieldDefinitionWithGenericFieldsManager
    implements ConfigurableDefaultValue, ConfigurableMandatoryField<Integer> {

  /**
   * @param prio the priority of the field definition
   */
  public TicketFieldDefinitionCategoryId( int prio ) {
    super( Tickets.FIELD_CATEGORY_ID, CategoryManager.getInstance(), prio );
  }

  @Override
  public URL getColumnIcon( Integer iconSize ) {
    // Chooses the header image by size: up to 16 gives the base image, up to 32 gives @2x, and
    // larger gives @3x.
    if( iconSize <= 16 ) {
      return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/kategorie_16.png" );
    }
    if( iconSize <= 32 ) {
      return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/kategorie_16@2x.png" );
    }
    return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/kategorie_16@3x.png" );
  }

  @Override
  public FieldEditDefinition getEditDefinition() {
    return new SelectEditDefinition( this ) {
      @Override
      public void updateTicketData( MutableTicketData ticketData, Map<String, String> values ) {
        String value = values.get( getFieldKey() );
        // An absent or empty entry leaves the ticket's category unchanged.
        if( StringFunctions.isEmpty( value ) ) {
          return;
        }
        // The category is cleared before parsing. An option with an empty value, or with id 0,
        // therefore leaves the ticket with no category instead of the old one.
        ticketData.put( Tickets.FIELD_CATEGORY_ID, null );
        SelectOption selectOption = (SelectOption)new Json().fromJson( value, SelectOption.class );
        String valueString = selectOption.getValue();
        if( StringFunctions.isEmpty( valueString ) ) {
          return;
        }
        // A value that is not numeric makes Integer.valueOf throw NumberFormatException.
        Integer categoryId = Integer.valueOf( valueString );
        if( categoryId == null || categoryId == 0 ) {
          return;
        }
        ticketData.put( Tickets.FIELD_CATEGORY_ID, categoryId );
      }

      @Override
      public void updateCurrentValue( TicketVO ticket, GUID ownerId, Map<String, String> values ) {
        Integer categoryId;
        // With no ticket, the form is for a new ticket, so it shows the configured default.
        if( ticket == null ) {
          categoryId = defaultValue();
        } else {
          categoryId = ticket.getCategoryID();
        }
        // This empty option is sent when there is no category id or the id does not resolve to a
        // category.
        SelectOption option = new SelectOption( null, "" );
        if( categoryId != null ) {
          CategoryVO categoryVO = CategoryManager.getInstance().get( categoryId );
          if( categoryVO != null ) {
            option = new SelectOption( String.valueOf( categoryId ), categoryVO.getDisplayValue(),
                String.valueOf( categoryVO.getId() ), 0, false, false, categoryVO.getPath() );
          }
        }

        values.put( getFieldKey(), new Json().toJson( option ) );
      }

      @Override
      public String getFieldKey() {
        return TicketFieldDefinitionCategoryId.this.getKey();
      }

      @Override
      public String getDisplayName() {
        return TicketFieldDefinitionCategoryId.this.getDisplayName();
      }

      @Override
      public SelectOptionResult getSelectOptions( List<TicketVO> tickets, String searchTerm, int chunkSize,
                                                  int currentSize ) {
        // Only non-supporters get the hidden-category filtering below.
        boolean supporter = HDUsersAndGroups.isSupporter();

        List<SelectOption> options = new ArrayList<>();
        searchTerm = searchTerm != null ? searchTerm : "";
        CategoryManager categoryManager = CategoryManager.getInstance();
        List<CategoryVO> list = categoryManager.getAll( true );
        // The hidden filter only skips sub categories while lastHidden still holds their hidden
        // ancestor. It therefore relies on this sort placing sub categories before the next
        // unrelated hidden category.
        Collections.sort( list );

        // non-supporters see neither hidden categories nor their sub categories
        String lastHidden = null;
        for( CategoryVO categoryVO : list ) {
          if( !supporter ) {
            if( categoryVO.isHidden() ) {
              // lastHidden is replaced only by a hidden category outside its subtree, so it keeps
              // the outermost hidden ancestor. For example, with "A" hidden, a hidden "A\B" leaves
              // it at "A", and "A\C" is skipped.
              if( lastHidden == null || !categoryVO.getPath().startsWith( lastHidden + "\\" ) ) {
                lastHidden = categoryVO.getPath();
              }
              continue;
            } else if( lastHidden != null ) {
              if( categoryVO.getPath().startsWith( lastHidden + "\\" ) ) {
                continue;
              }
            } else {
              lastHidden = null;
            }
          }
          // The search matches the whole path, ignoring case. Searching "A" therefore also lists
          // every category below "A".
          if( categoryVO.getPath().toLowerCase().contains( searchTerm.toLowerCase() ) ) {
            int level = getLevel( categoryManager, categoryVO, 0 );
            // When a search is active, the matching category's ancestors are added first. The
            // results then still show the tree, even where the parents themselves do not match.
            if( !StringFunctions.isEmpty( searchTerm ) && level > 0 ) {
              addParents( categoryManager, categoryVO, options, level );
            }
            // Id 0 is given a null value and a null key, like the empty option in
            // updateCurrentValue.
            options.add( new SelectOption( categoryVO.getId() == 0 ? null : String.valueOf( categoryVO.getId() ),
                categoryVO.getDisplayValue(), categoryVO.getId() == 0 ? null : String.valueOf( categoryVO.getId() ),
                level, false, false, categoryVO.getPath() ) );
          }
        }
        // if, after search, the options are less then the current size we already looked at, there is no results left
        if( options.size() < currentSize ) {
          return new SelectOptionResult( 0, new ArrayList<>() );
        }
        List<SelectOption> subList = options.subList( currentSize, Math.min( options.size(), currentSize + chunkSize ) );
        return new SelectOptionResult( options.size(), subList );
      }

      // Walks up to the root before adding anything, so ancestors appear root first, each one
      // level lower than its child. For "A\B\C" at level 2, it adds A at level 0 and then B at
      // level 1, and the caller then adds C at level 2. A parent whose value is already listed is
      // not added again.
      private void addParents( CategoryManager categoryManager, CategoryVO categoryVO, List<SelectOption> options,
                               int level ) {
        Integer parentID = categoryVO.getParentCategoryID();
        if( parentID != null && parentID > 0 ) {
          CategoryVO parent = categoryManager.get( parentID );
          addParents( categoryManager, parent, options, level - 1 );
          SelectOption parentOption = new SelectOption( String.valueOf( parent.getId() ),
              parent.getDisplayValue(), String.valueOf( parent.getId() ), level - 1, false, false, parent.getPath() );
          if( !options.stream().anyMatch( v -> v.getValue().equals( parentOption.getValue() ) ) ) {
            options.add( parentOption );
          }
        }
      }

      // Counts the ancestors reached through positive parent ids. For example, "A\B\C" gives 2 and
      // a top-level category gives 0.
      private int getLevel( CategoryManager categoryManager, CategoryVO categoryVO, int i ) {
        Integer parentID = categoryVO.getParentCategoryID();
        if( parentID != null && parentID > 0 ) {
          CategoryVO parent = categoryManager.get( parentID );
          i = getLevel( categoryManager, parent, i + 1 );
        }

        return i;
      }
    };
  }

  /**
   * Shows the category path with spaces around each separator: "A\B" becomes "A \ B". It returns
   * null when there is no id, no such category or an empty path.
   */
  @Override
  public String getDisplayValue( TicketVO ticket ) {
    Integer categoryID = ticket.getCategoryID();
    if( categoryID != null ) {
      CategoryVO categoryVO = CategoryManager.getInstance().get( categoryID );
      if( categoryVO != null ) {
        String path = categoryVO.getPath();
        if( !StringFunctions.isEmpty( path ) ) {
          path = path.replace( "\\", " \\ " );
          return path;
        }
      }
    }
    return null;
  }

  /**
   * {@inheritDoc}
   * <p>
   * Converts the category display path back to a category, creating it if needed
   */
  @Override
  public @Nullable Object valueFromDisplayValue( @Nonnull String displayValue ) {
    if( displayValue.isEmpty() ) {
      return null;
    }
    // Reverses getDisplayValue: "A \ B" becomes "A\B". If the lookup or creation fails with an
    // SQLException, this is logged at debug level and null is returned.
    String path = displayValue.replace( " \\ ", "\\" );
    try {
      return CategoryManager.getInstance().findOrCreateCategory( path );
    } catch( SQLException e ) {
      HDLogger.debug( "Failed to find or create category from path: " + path, e );
    }
    return null;
  }

  @Override
  public SortGroupInformation getSortGroupInformation() {
    // An empty key forms the unset group, with false as the second SortGroup argument. Any other
    // key is parsed as a category id and is named by its ancestor chain, for example "A \ B \ C".
    // The chain stops at a non-positive parent id or at a parent that cannot be found.
    return new ByIDSortGroupInformation( Tickets.FIELD_CATEGORY_ID.getKey(), sortGroupKey -> {
      String displayName;
      if( StringFunctions.isEmpty( sortGroupKey ) ) {
        displayName = Tickets.MSG.getMsg( "value.unset" );
        return new SortGroup( displayName, false, null );
      } else {
        CategoryVO cat = CategoryManager.getInstance().get( Integer.parseInt( sortGroupKey ) );
        displayName = cat.getDisplayValue();
        Integer parentCatID = cat.getParentCategoryID();

        while( parentCatID != null && parentCatID > 0 ) {
          CategoryVO parent = CategoryManager.getInstance().get( parentCatID );
          if( parent == null ) {
            break;
          }
          displayName = ( parent.getDisplayValue() + " \\ " ) + displayName;
          parentCatID = parent.getParentCategoryID();
        }
      }
      String iconKey = sortGroupKey;
      return new SortGroup( displayName, true, iconKey );
    } );
  }

  @Override
  public Comparator<TicketVO> getComparator() {
    // Sorts by the displayed path, ignoring case, with tickets without a category first.
    Comparator<String> nullsFirst = Comparator.nullsFirst( String.CASE_INSENSITIVE_ORDER );
    return ( a, b ) -> nullsFirst.compare( getDisplayValue( a ), getDisplayValue( b ) );
  }

  @Override
  public @Nullable FieldSortedIteratorDefinition getSortedDefinition() {
    // Orders the tickets through the index instead of comparing them one by one. Each category
    // path maps to a set holding that category's id, and the sets are passed to JoinIndexIterator
    // in path order for the index field "categoryid". Natural string order is case-sensitive,
    // unlike getComparator. If two categories share a path, put keeps only the later one.
    return new FieldSortedIteratorDefinition() {

      @Override
      public @Nonnull Iterator<Integer> getIterator( @Nonnull Set<Integer> mainIds,
                                                     @Nonnull IndexSearchEngine<Integer> searcher, boolean sortAscending ) {
        CategoryManager.getInstance();
        Comparator<String> comp = sortAscending ? Comparator.<String>naturalOrder() : Comparator.<String>reverseOrder();
        TreeMap<String, Set<Integer>> categoryToTicketIds = new TreeMap<>( comp );
        for( CategoryVO category : CategoryManager.getInstance().getAll( true ) ) {
          categoryToTicketIds.put( category.getPath(), Collections.singleton( category.getId() ) );
        }
        return new JoinIndexIterator<>( mainIds, searcher, "categoryid",
            categoryToTicketIds.values().iterator(), sortAscending );
      }
    };
  }

  @Override
  public void setDefaultValue( @Nullable String value ) {
    // The text is parsed by the field's type and passed through getValidOrDefaultValue before it
    // is stored as the default.
    TicketField<Integer> field = getField();
    Integer defaultValue = (Integer)field.getFieldType().valueOf( value );
    defaultValue = (Integer)field.getValidOrDefaultValue( defaultValue, null );
    field.setDefaultValue( defaultValue );
  }

}
