package com.inet.helpdesk.plugins.dataimport.server.handler;

import com.inet.field.ConfigurableField;
import com.inet.helpdesk.config.DeviceImportConfigInfo;
import com.inet.helpdesk.core.data.DataImportConnector;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.plugins.dataimport.server.data.DataImportEntry;
import com.inet.helpdesk.plugins.dataimport.server.data.DeviceImportEntry;
import com.inet.helpdesk.plugins.dataimport.server.data.ExamplesResponseData;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Using a predefined device type and mapping of columns to a SQL-table, we try to 
 * extract examples for the used table. These examples help the user in setting 
 * important attributes like device number, ip address or device type, as we can 
 * show him which values are used within the targeted source table.
 */
public class GetDeviceExamplesHandler extends AbstractDataImportHandler<DeviceImportEntry, ExamplesResponseData>
{

  public String getMethodName()
  {
    return "dataimport_getdeviceexamples";
  }

  @Override
  public ExamplesResponseData invoke( DataImportConnector importConnector, DeviceImportEntry data ) throws ServerDataException
  {
    // Keyed by field label, so a sample column gets a priority only when its name equals a label.
    // Collectors.toMap throws IllegalStateException if two definitions share a label.
    Map<String, Integer> priority =  DeviceImportHelper.getDeviceFieldDefinitions().stream().collect( Collectors.toMap(AssetFieldDefinition::getLabel, ConfigurableField::getPriority) );
    
    //we convert the entry from the user into our internal object
    DeviceImportConfigInfo dici = DeviceImportHelper.convertDeviceImport( data );

    //it can happen that a table has no examples or cannot be read.
    List<Map<String, String>> samples = importConnector.getExamples( dici, data.getName() );
    List<ArrayList<DataImportEntry.MappingEntry>> examples = new ArrayList<>();
    if(samples != null)
    {
      examples = samples.stream()
                         .limit( 6 )
                         .map( sample -> createSortedMappingEntryList( sample, priority) )
                         .collect( Collectors.toList());
    }
    

    ExamplesResponseData response = new ExamplesResponseData();
    // Copied into an ArrayList because Collectors.toList makes no guarantee about the list type.
    response.setExamples( new ArrayList<ArrayList<DataImportEntry.MappingEntry>>(examples) );
    return response;
  }

  /**
   * Create a list of columns with examples for one sample entry.
   * This list is sorted by a priority specified by the {@link AssetFieldDefinition}
   * @param sample the sample containing columns and values 
   * @param priority priority map containing the priority for each column/sample - {@link AssetFieldDefinition#getPriority()}
   * @return a sorted list of columns with sample values
   */
  private ArrayList<DataImportEntry.MappingEntry> createSortedMappingEntryList( Map<String, String> sample, Map<String, Integer> priority )
  {
    ArrayList<DataImportEntry.MappingEntry> entry = sample.keySet().stream()
       .map( key -> new DataImportEntry.MappingEntry( new FieldDescription( key, key ), sample.get( key ) ) )
       .sorted( (o1,o2)-> compareMappingEntries( o1, o2, priority ) )
       .collect( Collectors.toCollection( ArrayList::new));
    return entry;
  }

  /**
   * Compare two mapping entries using their priority first and their column name second. 
   * @param o1 first entry
   * @param o2 second entry
   * @param priority priority map containing the priority for each column/sample - {@link AssetFieldDefinition#getPriority()}
   * @return compare score
   */
  private int compareMappingEntries( DataImportEntry.MappingEntry o1, DataImportEntry.MappingEntry o2, Map<String, Integer> priority )
  {
    // Columns without a priority get 100000, which places them after prioritized columns. For
    // example, with {IP=5}, the columns "zeta", "IP" and "alpha" sort as IP, alpha, zeta.
    Integer p1 = priority.getOrDefault( o1.getDefinedColumn().getKey(), 100000 );
    Integer p2 = priority.getOrDefault( o2.getDefinedColumn().getKey(), 100000 );
    int compareTo = p1.compareTo( p2 );
    return compareTo != 0 ? compareTo : o1.getDefinedColumn().getKey().compareToIgnoreCase( o2.getDefinedColumn().getKey() );
  }
 
}
