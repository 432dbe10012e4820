/*
 * Builds the task planner fields that let a plan filter by resource, category, ITIL or
 * classification: a filter-type select that always offers "none" and adds one option per requested
 * type, plus one select input per requested type that is visible only while the filter type equals
 * that option. Each generation caches the localized filter-type options under the current thread
 * locale's language tag and replaces the entry lists of the requested types. The getters,
 * getValueString and getFilterTypeString read only these caches, so they yield null, empty strings
 * or the "CategoryNoLonger" message until generateFilterableFieldList has run for that type and
 * language. Category trees are flattened depth-first with indentation, while resources are sorted
 * by name and indented by counting their parent groups.
 */
package com.inet.helpdesk.plugins.taskplanner.server;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.model.general.Entry;
import com.inet.helpdesk.plugins.taskplanner.HelpDeskTaskPlannerServerPlugin;
import com.inet.helpdesk.shared.model.AutoText;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.groups.HelpDeskUserGroupManager;
import com.inet.http.servlet.ClientLocale;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.DataEntry;
import com.inet.taskplanner.server.api.common.AbstractDefinition;
import com.inet.taskplanner.server.api.field.BooleanField;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.FieldCondition;
import com.inet.taskplanner.server.api.field.SelectField;
import com.inet.taskplanner.server.api.field.SelectInputField;
import com.inet.taskplanner.server.api.field.TaskFieldListGenerator;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * This class generates a list of {@link Field}s to enable the filtering of
 * tasks by resource, category, ITIL or classification
 */
public class FilterableFieldListGenerator implements TaskFieldListGenerator {
  /**
   * Property key under which a plan definition stores the chosen filter type; getValueString reads
   * it first and then the matching type-specific property declared below.
   */
  public static final String PROPERTY_FILTER_TYPE = "FilterType";
  public static final String PROPERTY_FILTER_TYPE_NONE = "FilterTypeNone";

  /**
   * Option keys of the filter-type select, matched against the set passed to
   * generateFilterableFieldList and against the stored FilterType property.
   */
  public static final String PROPERTY_FILTER_TYPE_CATEGORY = "FilterTypeCategory";
  public static final String PROPERTY_FILTER_TYPE_ITIL = "FilterTypeITIL";
  public static final String PROPERTY_FILTER_TYPE_RESOURCE = "FilterTypeResource";
  public static final String PROPERTY_FILTER_TYPE_CLASSIFICATION = "FilterTypeClassification";

  public static final String PROPERTY_CATEGORY = "Category";
  public static final String PROPERTY_INCLUDE_SUB_CATEGORIES = "IncludeSubcategories";
  public static final String PROPERTY_ITIL = "ITIL";
  public static final String PROPERTY_RESOURCE = "Resource";
  public static final String PROPERTY_CLASSIFICATION = "Classification";

  /**
   * Various lists to store the data fields for each corresponding type of field
   */
  private Map<String, ArrayList<LocalizedKey>> filterTypeValues = new ConcurrentHashMap<>();
  /**
   * Each list is replaced only when its type is requested, so a type left out of a later call
   * keeps its earlier list, or stays null if it was never generated.
   */
  private ArrayList<DataEntry> categoryKeys;
  private ArrayList<DataEntry> itilKeys;
  private ArrayList<DataEntry> classificationKeys;
  private ArrayList<DataEntry> resourceKeys;

  /**
   * Last select built; every type-specific field's visibility condition references it.
   */
  private SelectField filterType;

  /**
   * Shortcut for dataentry
   *
   * @param key Value of the entry
   * @param name Display name of the entry
   * @param fieldType Type of field
   * @param indentation Indentation level
   *
   * @return {@link DataEntry}
   */
  private static DataEntry entryFrom( String key, String name, int fieldType, int indentation) 
  {
    // Builds "../images/data/<type>/<key>", so ITIL key "12" gives "../images/data/7/12" and a
    // category gives "../images/data/4/".
    String iconPrefix = "../images/data/" + fieldType + "/" + (fieldType == 4 ? "" : key);	//no key specific icon for type 4
    return  new DataEntry(key, name, iconPrefix, indentation);
  }

  private String currentLanguage()
  {
    // Language tag of the request's locale (for example "en-US"), used as the key of
    // filterTypeValues so each language keeps its own option labels.
    return ClientLocale.getThreadLocale().toLanguageTag();
  }
  
  /**
   * Takes the property names (Category, ITIL, ...), not the FilterType option keys; unknown names
   * give null, and so does any type not yet generated.
   */
  public List<DataEntry> getEntriesFor(String name) {
    switch (name) {
      case FilterableFieldListGenerator.PROPERTY_CATEGORY:
        return this.categoryKeys;
      case FilterableFieldListGenerator.PROPERTY_CLASSIFICATION:
        return this.classificationKeys;
      case FilterableFieldListGenerator.PROPERTY_ITIL:
        return this.itilKeys;
      case FilterableFieldListGenerator.PROPERTY_RESOURCE:
        return this.resourceKeys;
      default:
        return null;
    }
  }
  
  @Override
  public List<Field> generateFilterableFieldList(Set<String> filterTypes) {
    // Fields are appended in display order: filter type first, then resource, category with its
    // checkbox, ITIL, classification.
    List<Field> fields = new ArrayList<>();
    ServerValuesConnector valuesConnector = getServerValuesConnector();
    try {
      // The new option list is stored for this language before it is filled; "none" comes first
      // and the rest follow in a fixed order, whatever order the set has.
      ArrayList<LocalizedKey> currList = new ArrayList<>();
      filterTypeValues.put(currentLanguage(), currList);
      currList.add(new LocalizedKey(PROPERTY_FILTER_TYPE_NONE, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("FilterType.None")));     
      if (filterTypes.contains(PROPERTY_FILTER_TYPE_RESOURCE)) {
        currList.add(new LocalizedKey(PROPERTY_FILTER_TYPE_RESOURCE, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("FilterType.Resource")));
      }
      if (filterTypes.contains(PROPERTY_FILTER_TYPE_CATEGORY)) {
        currList.add(new LocalizedKey(PROPERTY_FILTER_TYPE_CATEGORY, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("FilterType.Category")));
      }
      if (filterTypes.contains(PROPERTY_FILTER_TYPE_ITIL)) {
        currList.add(new LocalizedKey(PROPERTY_FILTER_TYPE_ITIL, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("FilterType.ITIL")));
      }
      if (filterTypes.contains(PROPERTY_FILTER_TYPE_CLASSIFICATION)) {
        currList.add(new LocalizedKey(PROPERTY_FILTER_TYPE_CLASSIFICATION, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("FilterType.Classification")));
      }     
      filterType = new SelectField(PROPERTY_FILTER_TYPE, HelpDeskTaskPlannerServerPlugin.MSG.getMsg("FilterTypeLabel"), currList);
      // Defaulting to "none" keeps every type-specific field hidden until the user picks a type.
      filterType.setValue(PROPERTY_FILTER_TYPE_NONE);
      fields.add(filterType);

      if (filterTypes.contains(PROPERTY_FILTER_TYPE_RESOURCE)) {  
          Set<UserGroupInfo> res = HelpDeskUserGroupManager.getInstance().getGroups(HDUsersAndGroups.RESOURCE);
          // Uses the Set overload, which sorts by display name and derives indentation from the
          // parent chain.
          final DataEntry[] treeData = getRecursiveChildren(res);
          
          resourceKeys = new ArrayList<DataEntry>(Arrays.asList(treeData));
          // The trailing 1 is the same data type that getRecursiveChildren passes to entryFrom for
          // resource icons.
          SelectInputField field = new SelectInputField(FilterableFieldListGenerator.PROPERTY_RESOURCE,  HelpDeskTaskPlannerServerPlugin.MSG.getMsg(FilterableFieldListGenerator.PROPERTY_RESOURCE), 1);
          field.setConditions(Arrays.asList(FieldCondition.visible(filterType, FieldCondition.OP.equals, PROPERTY_FILTER_TYPE_RESOURCE)));
          // Preselect the first entry; an empty list leaves the field without a value or display
          // text.
          if (resourceKeys.size() > 0) {
            field.setValue(resourceKeys.get(0).getValue());
            field.setDisplay(resourceKeys.get(0).getLabel());
          }
          fields.add(field);
      }
        
      if (filterTypes.contains(PROPERTY_FILTER_TYPE_CATEGORY)) {
          // Type 4 data is a tree; flattening keeps each category directly before its
          // subcategories.
          ArrayList<Entry> treedata = valuesConnector.getData(ContextType.supporter, 4, false);

          final DataEntry[] treeData = getRecursiveChildren(treedata);
          categoryKeys = new ArrayList<DataEntry>(Arrays.asList(treeData));

          SelectInputField field = new SelectInputField(PROPERTY_CATEGORY, HelpDeskTaskPlannerServerPlugin.MSG.getMsg(PROPERTY_CATEGORY), 4);
          List<FieldCondition> catConditions = Arrays.asList(FieldCondition.visible(filterType, FieldCondition.OP.equals, PROPERTY_FILTER_TYPE_CATEGORY));
          field.setConditions(catConditions);

          if (categoryKeys.size() > 0) {
            field.setValue(categoryKeys.get(0).getValue());
            field.setDisplay(categoryKeys.get(0).getLabel());
          }

          BooleanField includeSub = new BooleanField(PROPERTY_INCLUDE_SUB_CATEGORIES, HelpDeskTaskPlannerServerPlugin.MSG.getMsg(PROPERTY_INCLUDE_SUB_CATEGORIES));
          // The checkbox shows only while the chosen category value is not "0" and starts checked.
          List<FieldCondition> onlyIfNotEmpty = Arrays.asList(FieldCondition.visible(field, FieldCondition.OP.notequal, "0"));
          includeSub.setConditions(onlyIfNotEmpty);
          includeSub.setValue("true");

          fields.add(field);
          fields.add(includeSub);
      }
        
      if (filterTypes.contains(PROPERTY_FILTER_TYPE_ITIL)) {
          // ITIL values are taken as a flat list: children are not visited and every entry gets
          // indentation 0.
          ArrayList<Entry> data = valuesConnector.getData(ContextType.supporter, 7, false);

          ArrayList<DataEntry> keys = data.stream()
              .map(d -> {
                 // Empty display names become the "novalue" message so the option still has
                 // visible text.
                 String label = "".equals(d.getDisplayName())?       
                         HelpDeskTaskPlannerServerPlugin.MSG.getMsg("novalue"):
                         d.getDisplayName();          
                 return entryFrom(d.getId() + "", label, 7, 0);
              })
              .collect(Collectors.toCollection(ArrayList::new));

          itilKeys = keys;

          SelectInputField field = new SelectInputField(PROPERTY_ITIL, HelpDeskTaskPlannerServerPlugin.MSG.getMsg(PROPERTY_ITIL), 7);
          field.setConditions(Arrays.asList(FieldCondition.visible(filterType, FieldCondition.OP.equals, PROPERTY_FILTER_TYPE_ITIL)));

          if (itilKeys.size() > 0) {
            // Same string as keys.get(0).getValue(), since entryFrom received d.getId() + "" as
            // the key.
            field.setValue(data.get(0).getId() + "");
            field.setDisplay(keys.get(0).getLabel());
          }
          fields.add(field);
        }
        
      if (filterTypes.contains(PROPERTY_FILTER_TYPE_CLASSIFICATION)) {
          ArrayList<Entry> data = valuesConnector.getData(ContextType.supporter, 3, false);

          ArrayList<DataEntry> keys = data.stream()
              .map(d -> {
                 String label = "".equals(d.getDisplayName())?       
                         HelpDeskTaskPlannerServerPlugin.MSG.getMsg("novalue"):
                         d.getDisplayName();          
                 return entryFrom(d.getId() + "", label, 3, 0);
              })
              .collect(Collectors.toCollection(ArrayList::new));
          
          
          classificationKeys = keys;

          SelectInputField field = new SelectInputField(PROPERTY_CLASSIFICATION, HelpDeskTaskPlannerServerPlugin.MSG.getMsg(PROPERTY_CLASSIFICATION), 3);
          field.setConditions(Arrays.asList(FieldCondition.visible(filterType, FieldCondition.OP.equals, PROPERTY_FILTER_TYPE_CLASSIFICATION)));

          // Checking data instead of keys is equivalent because the stream maps entries one to
          // one.
          if (data.size() > 0) {
            field.setValue(data.get(0).getId() + "");
            field.setDisplay(classificationKeys.get(0).getLabel());
          }
          fields.add(field);
      }
    } catch (ServerDataException e) {
      // The error is only logged; the caller gets the fields added before the failing data lookup.
      HDLogger.error(e);
    }
    return fields;
  }

  /**
   * Get the entries of a given resource list, sorted by name, with their nesting level
   * @param resourceData List of resources to go through
   * @return array of {@link DataEntry}
   */
  private DataEntry[] getRecursiveChildren(Set<UserGroupInfo> resourceData) {
    // Entries are ordered purely by name, not grouped under their parents; indentation alone shows
    // nesting, e.g. a group with a parent and a grandparent gets level 2.
    return resourceData.stream().sorted(Comparator.comparing(UserGroupInfo::getDisplayName)).map( u -> {
      int level = levelFor(u);
      // The option value is the resource's RES_FIELD_ID as a string, with icon type 1.
      return entryFrom(String.valueOf(u.getValue(HDUsersAndGroups.RES_FIELD_ID)), u.getDisplayName(), 1, level); 
    })
    .toArray(DataEntry[]::new);
  }

  /**
   * Count the parent groups of the given group using the group manager
   * @param u {@link UserGroupInfo} that contains entry values
   * @return int number of parent levels
   */
  private int levelFor(UserGroupInfo u) {
    // Climbs the parent chain one getGroup call per level until a group reports a null parent ID.
    UserGroupManager groupManager = HelpDeskUserGroupManager.getInstance();
    int level = 0;
      while (u.getParentID() != null) {
        level++;
        u = groupManager.getGroup(u.getParentID());
      }
    return level;
  }
  
  /**
   * Get all the child nodes of a given ArrayList which is a tree node data presented as ArrayList
   * @param treedata Tree data to go through
   * @return array of {@link DataEntry}
   */
  static DataEntry[] getRecursiveChildren(ArrayList<Entry> treedata) {
    // Pre-order traversal: a root A with child B yields A at level 0, then B at level 1, before
    // A's next sibling.
    ArrayList<DataEntry> result = new ArrayList<>();
    addRecursiveChildren(treedata, result, 0);
    return result.toArray(new DataEntry[0]);
  }

  /**
   * Iterate and check each entry if child node(s) available
   *
   * @param data Tree data to go through
   * @param to Resulting data
   * @param level iteration level
   */
  private static void addRecursiveChildren(ArrayList<Entry> data, ArrayList<DataEntry> to, int level) {
    data.forEach(e ->
    { 
      String label = e.getDisplayName();
      label = label.isEmpty()?HelpDeskTaskPlannerServerPlugin.MSG.getMsg("novalue"):label;
      // The icon type comes from each entry's own type ID rather than a fixed value.
      to.add(entryFrom(e.getId() + "", label, e.getTypeId(), level));

      // Recursing right after adding the parent is what keeps descendants directly below it.
      addRecursiveChildren(e.getChildren(), to, level + 1);
    });
  }


  /**
   * Flattens an auto text tree to its leaves only; folders are dropped but their contents kept, so
   * [x, F(y, z), w] gives [x, w, y, z].
   */
  static List<AutoText> recursiveChildrenOf(List<AutoText> autoTextValues) {
    return recursiveChildrenOf(new ArrayList<AutoText>(), autoTextValues);
  }

  private static List<AutoText> recursiveChildrenOf(List<AutoText> result, List<AutoText> autoTextValues) {
    // An entry counts as a leaf when its child list is empty; leaves of the current level are
    // added before any folder's contents.
    List<AutoText> nonFolders = autoTextValues.stream().filter(a -> a.getChildren().size() == 0).collect(Collectors.toList());

    result.addAll(nonFolders);

    // Until we find every last child of every last child..
    autoTextValues.stream()
        .filter(a -> a.getChildren().size() > 0)
        .map(a -> recursiveChildrenOf(a.getChildren()))
        .forEach( a -> result.addAll(a));

    return result;
  }

  /**
   * Returns an instance of a {@link ServerValuesConnector} object
   * @return ServerValuesConnector object
   */
  protected ServerValuesConnector getServerValuesConnector() {
    // Looked up from the plugin manager on every call; being protected, a subclass can return a
    // different connector.
    return (ServerValuesConnector) ServerPluginManager.getInstance().getSingleInstance(ServerValuesConnector.class);
  }

  /**
   * Returns categoryKeys
   *
   * @return ArrayList of {@link DataEntry}
   */
  public ArrayList<DataEntry> getCategoryKeys() {
    return categoryKeys;
  }

  /**
   * Returns resourceKeys
   *
   * @return ArrayList of {@link DataEntry}
   */
  public ArrayList<DataEntry> getResourceKeys() {
    return resourceKeys;
  }
  
  /**
   * Returns classificationkeys
   *
   * @return ArrayList of {@link DataEntry}
   */
  public ArrayList<DataEntry> getClassificationKeys() {
    return classificationKeys;
  }

  /**
   * Returns itilKeys
   *
   * @return ArrayList of {@link DataEntry}
   */
  public ArrayList<DataEntry> getItilKeys() {
    return itilKeys;
  }
  
   /**
   * Returns filterTypeValues
   *
   * @return ArrayList of {@link LocalizedKey}
   */
  public ArrayList<LocalizedKey> getFilterTypeValues() {
    // Null when no field list has been generated for the current language yet.
    return filterTypeValues.get(currentLanguage());
  }

     /**
   * Returns filterTypeValues
   *
   * @return Map of String, ArrayList of {@link LocalizedKey}
   */
  public Map<String, ArrayList<LocalizedKey>> getFilterTypeValuesMap() {
    // Gives the live map itself, holding one option list per language tag generated so far.
    return filterTypeValues;
  }
  
  /**
   * Returns the Selection field for filtertype (for initial display related loading)
   *
   * @return {@link SelectField} of this class
   */
  public SelectField getFilterTypeSelectField() {
    return filterType;
  }

  /**
   * Returns the filtervalue property of a plan
   *
   * @param definition Config object for a Plan
   *
   *  @return String value for the filter value
   */
  public String getValueString(AbstractDefinition<?> definition) {
    // Resolves the stored value to its label using the cached entry list of the stored type; a
    // missing or unknown type gives an empty string.
    String type = definition.getProperty(FilterableFieldListGenerator.PROPERTY_FILTER_TYPE);

    if (type == null) {
      return "";
    }

    final String filterValue;
    final ArrayList<DataEntry> ref;
    
    switch (type) {
      case FilterableFieldListGenerator.PROPERTY_FILTER_TYPE_RESOURCE:
        filterValue = definition.getProperty(FilterableFieldListGenerator.PROPERTY_RESOURCE);
        ref = this.resourceKeys;
        break;
      case FilterableFieldListGenerator.PROPERTY_FILTER_TYPE_CATEGORY:
        filterValue = definition.getProperty(FilterableFieldListGenerator.PROPERTY_CATEGORY);
        ref = this.categoryKeys;
        break;
        case FilterableFieldListGenerator.PROPERTY_FILTER_TYPE_CLASSIFICATION:
        filterValue = definition.getProperty(FilterableFieldListGenerator.PROPERTY_CLASSIFICATION);
        ref = this.classificationKeys;
        break;
      case FilterableFieldListGenerator.PROPERTY_FILTER_TYPE_ITIL:
        filterValue = definition.getProperty(FilterableFieldListGenerator.PROPERTY_ITIL);
        ref = this.itilKeys;
        break;
      default:
        return "";
    }

    // A null list means the type was never generated; this and a stored value absent from the list
    // both give the "CategoryNoLonger" message.
    if (ref == null) {
      return HelpDeskTaskPlannerServerPlugin.MSG.getMsg("CategoryNoLonger");
    }
    // If the type-specific property is missing, filterValue is null, no equals call matches, and
    // the fallback message is returned.
    String filterValueString = ref.stream().filter(k -> k.getValue().equals(filterValue))
        .findFirst()
        .map(DataEntry::getLabel).orElse(HelpDeskTaskPlannerServerPlugin.MSG.getMsg("CategoryNoLonger")); 
    
    return filterValueString;
  }

  /**
   * Returns the filtertype property of a plan
   *
   * @param definition Config object for a plan
   *
   * @return String filter type name
   */
  public String getFilterTypeString(AbstractDefinition<?> definition) {
    // Looks up the stored type's display name among the current language's cached options; an
    // empty string results when nothing is cached or no key matches.
    String type = definition.getProperty(FilterableFieldListGenerator.PROPERTY_FILTER_TYPE);

    ArrayList<LocalizedKey> localizedKeys = filterTypeValues.get(currentLanguage());
    // Substituting an empty list lets the stream below fall through to the empty-string result.
    if (localizedKeys == null) {
      localizedKeys = new ArrayList<>();
    }
    return localizedKeys.stream().filter(k -> k.getKey().equals(type)).findFirst()
            .map(LocalizedKey::getDisplayName).orElse("");
    }  
}
