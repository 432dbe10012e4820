package srv.automatic.deviceimport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Class to provide all configured mappingHandler and meta data for each mapped columns.
 * Is passed to {@link AbstractDeviceImporter#doImport(DataImportJob, HashMap, DeviceImportConfigInfo, String, String, int, int, MappingHandler, String, boolean, RowAddedListener)}
 * to import the assets
 */
public class MappingHandler
{
  private final Map<String, String> mappedColumns;

  public MappingHandler( Map<String, String> mappedColumns )
  {
    this.mappedColumns = mappedColumns;
  }

  protected List<MappedColumn> getMappedColumns()
  {
    return getListOfColumnsToSelect( new String[0] );
  }

  protected @Nonnull ArrayList<MappedColumn> getListOfColumnsToSelect(String @Nonnull [] additionalEntries)
  {
    ArrayList<MappedColumn> list = new ArrayList<>();
    //Add negative keys, because theses entries should be prepended
    int internalKey = -1;
    for( int i = 0; i < additionalEntries.length; i++ )
    {
      list.add( new MappedColumn( null, additionalEntries[i], internalKey--, 100 ) );
    }

    //model indexes follow the order of the mapped columns
    AtomicInteger i = new AtomicInteger( 0 );
    // Key is the internal name, value the source column; indexes follow the map's iteration order
    // and every column is limited to 100 characters.
    ArrayList<MappedColumn> collected = mappedColumns.entrySet().stream().map( e -> new MappedColumn( e.getKey(), e.getValue(), i.getAndIncrement(), 100 ) ).collect( Collectors.toCollection( ArrayList::new ) );
    list.addAll( collected );
    return list;
  }

  protected class MappedColumn
  {
    private final int modelIndex;

    private final int maxValueLength;

    private final String internalColumnName;

    private final String sourceColumnName;

    private MappedColumn( String internalColumnName, String sourceColumnName, int modelIndex, int maxValueLength )
    {
      this.internalColumnName = internalColumnName;
      this.sourceColumnName = sourceColumnName;
      this.modelIndex = modelIndex;
      this.maxValueLength = maxValueLength;
    }

    /**
     * Always true, so multi-valued attributes are always joined into one multiline value.
     */
    protected boolean allowsMultiRows()
    {
      return true;
    }

    protected int getMaxValueLength()
    {
      return maxValueLength;
    }

    protected String getInternalColumnName()
    {
      return internalColumnName;
    }

    protected String getSourceColumnName()
    {
      return sourceColumnName;
    }
  }

}
