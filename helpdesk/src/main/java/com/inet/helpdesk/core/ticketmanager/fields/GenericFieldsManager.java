package com.inet.helpdesk.core.ticketmanager.fields;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.config.TicketValueIconConfigProperty;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.utils.DatabaseTransactionUtils;
import com.inet.helpdesk.core.utils.TicketValuesImageResolver;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.image.ImageScaler;
import com.inet.plugin.veto.VetoManager;
import com.inet.plugin.veto.VetoType;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Load data in a JsonData-object from the Database
 */
public abstract class GenericFieldsManager<T extends FieldVO> {

  /**
   * add() treats an entry with this id as new and gives it the next generated id, one above the
   * highest known id.
   */
  public static final int AUTO_GENERATE_KEY = -1;

  private Class<T> modelClass;
  /**
   * Maps id to model object. Every read and write of this map holds cacheMonitor.
   */
  private Map<Integer, T> cacheMap;
  private ConnectionFactory factory;
  private String tableName;
  /**
   * Set only when the first table column has no model field of the same name. That first column is
   * then taken as the primary key.
   */
  private String idColumnName;
  /**
   * Filled in table column order. Entry i is read from and written to column i+2 of the joined
   * SELECT, because the id column comes first.
   */
  private List<Field> modelFields = new ArrayList<Field>();

  /**
   * Read without the lock for the fast path. It is checked again under cacheMonitor before
   * loading.
   */
  private boolean initialized;

  private final Object cacheMonitor = new Object();

  private List<DataChangeListener> listeners = new CopyOnWriteArrayList<>();
  private boolean reloading;
  /**
   * Greater than zero while executeAtomicBatch runs. Notifications are then recorded in
   * atomicBatchChanged and not sent.
   */
  private int atomicBatchDepth;
  private boolean atomicBatchChanged;
  private AtomicInteger idGenerator = new AtomicInteger();

  /**
   * Create a manager for the JsonData-Class that must have fields for all
   * database columns
   * Convention: The primary key is the first column in the database table
   */
  public GenericFieldsManager(Class<T> modelClass, String tableName) {
    this.modelClass = modelClass;
    if (modelClass.getAnnotation(JsonData.class) == null) {
      throw new IllegalArgumentException("The model class " + modelClass + " must be annotated as JsonData");
    }
    this.tableName = tableName;
    // No database access happens here. The connection factory, field mapping and cache are loaded
    // lazily by checkInitialization.
    this.cacheMap = new HashMap<>();
  }

  /**
   * Reloads the whole table into the cache under cacheMonitor. Cached instances are updated in
   * place, so references held elsewhere see the new values. Ids no longer in the table are removed
   * after all rows are read.
   */
  @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "does not take user input")
  private void updateCacheValues() {
    StringBuilder insert = new StringBuilder("SELECT  ");//no bind-variable, so we can load all datasets directly
    insert.append(getJoinedFieldNames());
    insert.append(" FROM ");
    insert.append(tableName);
    String query = insert.toString();
    synchronized (cacheMonitor) {
      Set<Integer> deletedEntries = new HashSet<>(cacheMap.keySet());
      try (Connection con = factory.getConnection();
           Statement stm = con.createStatement();
           ResultSet rs = stm.executeQuery(query)) {
        while (rs.next()) {
          try {
            // Column 1 is always the id column, because getJoinedFieldNames puts it first.
            Integer key = rs.getInt(1);
            deletedEntries.remove(key);
            T instance = cacheMap.get(key);
            if (instance == null) {//we might update an existing instance
              instance = createModelInstance();
            }
            setDataFromResult(rs, instance);
            cacheMap.put(instance.getId(), instance);
          } catch (InstantiationException | IllegalAccessException | NoSuchMethodException | SecurityException
              | IllegalArgumentException | InvocationTargetException e) {
            // A reflection failure aborts the reload. Rows read so far stay updated, and deleted
            // ids are not yet removed from the cache.
            throw new IllegalStateException("Cannot create model instance. Is there a zero-arg constructor available?",
                                            e);
          }
        }
      } catch (SQLException e1) {
        throw new IllegalStateException(e1);
      }
      // Removal happens only after every row was read, so a failure above leaves these entries in
      // the cache.
      deletedEntries.forEach(key -> cacheMap.remove(key));
      // The generator restarts at the largest cached id, or 0 for an empty table. Example: ids 3,
      // 7 and 12 set it to 12, so the next auto id is 13.
      idGenerator.set(cacheMap.keySet().stream().max((a, b) -> a.intValue() - b.intValue()).orElse(0));
    }
  }

  /**
   * The model class needs a zero-arg constructor; its visibility does not matter.
   */
  private T createModelInstance() throws NoSuchMethodException, InstantiationException, IllegalAccessException,
      InvocationTargetException {
    Constructor<T> constructor = modelClass.getDeclaredConstructor();
    constructor.setAccessible(true);//allow private constructors
    return constructor.newInstance();
  }

  /**
   * Set the values from a ResultSet to a JsonData-object
   * @param rs the ResultSet must be loaded by using the method getJoinedFieldNames
   * @param instance the object to initialize
   * @throws SQLException e
   * @throws IllegalAccessException e
   */
  protected void setDataFromResult(ResultSet rs, T instance) throws SQLException, IllegalAccessException {
    // Column 1 is the id. Model field i is read from column i+2.
    instance.setId(rs.getInt(1));
    for (int i = 0; i < modelFields.size(); i++) {
      int columnIndex = i + 2;
      Object value = rs.getObject(columnIndex);
      Field field = modelFields.get(i);
      Class<?> fieldType = field.getType();
      // A BigDecimal from a numeric column is stored in numeric or double fields as doubleValue(),
      // unless the field is itself BigDecimal. Example: DECIMAL 2.50 becomes 2.5.
      if ((Number.class.isAssignableFrom(fieldType) || double.class.isAssignableFrom(fieldType))
          && value instanceof BigDecimal && !BigDecimal.class.isAssignableFrom(fieldType)) {
        BigDecimal bigValue = (BigDecimal)value;
        field.set(instance, bigValue.doubleValue());
      } else if (value == null) {
        if (double.class.isAssignableFrom(fieldType)) {
          field.set(instance, 0d);
        } else if (long.class.isAssignableFrom(fieldType)) {
          field.set(instance, 0l);
        } else if (int.class.isAssignableFrom(fieldType)) {
          field.set(instance, 0);
        } else if (boolean.class.isAssignableFrom(fieldType)) {
          field.set(instance, false);
        } else {
          updateModelValueFromResultSet(instance, rs, columnIndex, field);
        }
      } else if (value instanceof Number) {
        Number number = (Number)value;
        if (double.class.isAssignableFrom(fieldType)) {
          field.set(instance, number.doubleValue());
        } else if (long.class.isAssignableFrom(fieldType)) {
          field.set(instance, number.longValue());
        } else if (int.class.isAssignableFrom(fieldType)) {
          field.set(instance, number.intValue());
        } else if (fieldType == boolean.class) {
          // Any non-zero number maps to true, so numeric flag columns can feed boolean fields.
          field.set(instance, number.longValue() != 0);
        } else if (value.getClass() != fieldType) {
          if (Integer.class.isAssignableFrom(fieldType)) {
            field.set(instance, number.intValue());
          } else if (Long.class.isAssignableFrom(fieldType)) {
            field.set(instance, number.longValue());
          } else if (Double.class.isAssignableFrom(fieldType)) {
            field.set(instance, number.doubleValue());
          } else if (Float.class.isAssignableFrom(fieldType)) {
            field.set(instance, number.floatValue());
          } else {
            updateModelValueFromResultSet(instance, rs, columnIndex, field);
          }
        } else {
          updateModelValueFromResultSet(instance, rs, columnIndex, field);
        }
      } else {
        updateModelValueFromResultSet(instance, rs, columnIndex, field);
      }
    }
  }

  /**
   * Update the field with the value from the ResultSet on given index
   * @param vo the value object to update
   * @param rs the ResultSet
   * @param columnIndex the index (starting with 1)
   * @param field the field to update
   * @throws IllegalAccessException if the field is final or private
   * @throws SQLException if the JDBC driver cause an error
   */
  protected void updateModelValueFromResultSet(T vo, ResultSet rs, int columnIndex, Field field)
      throws IllegalAccessException, SQLException {
      Object value = rs.getObject(columnIndex);
      field.set(vo, value);
  }

  /**
   * Model field names double as column names. Example: id column ID with fields name and color
   * gives "ID, name, color".
   */
  private String getJoinedFieldNames() {
    String fieldList = modelFields.stream()
                                  .map(f -> f.getName())
                                  .collect(Collectors.joining(", "));
    return idColumnName + ", " + fieldList;
  }

  /**
   * @param id the id
   * @return the cached model object for the given id
   */
  public T get(int id) {
    // Triggers lazy loading on first use. Returns null for an unknown id.
    checkInitialization();
    synchronized (cacheMonitor) {
      return cacheMap.get(id);
    }
  }

  /**
   * Check if this class was initialized, otherwise load the data from the database
   */
  @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "does not take user input")
  protected void checkInitialization() {
    if (initialized) {
      return;
    }
    VetoType type = VetoManager.getInstance().getCurrentType();
    // While a veto runs that does not compare above "by default database-setup" at
    // requiredVetoOrder(), the database is taken as not ready and loading is refused.
    if (type != null && type.compareTo(new VetoType("by default database-setup", requiredVetoOrder())) <= 0) {
      throw new IllegalStateException("Database connection is not initialized yet!");
    }
    synchronized (cacheMonitor) {
      if (initialized) { // second initialized check prevents redundant call if initialized is already set
        return;
      }
      // The factory is looked up only here, so constructing a manager needs no plugin manager.
      factory = ((ConnectionFactory)ServerPluginManager.getInstance().getSingleInstance(ConnectionFactory.class));
      //create mapping of model fields (use all non-transient, non-final, non-static fields)
      Map<String, Field> fieldMap = Arrays.stream(modelClass.getDeclaredFields())
                                          .filter(f -> !Modifier.isTransient(f.getModifiers())
                                              && !Modifier.isFinal(f.getModifiers())
                                              && !Modifier.isStatic(f.getModifiers()))
                                          .collect(Collectors.toMap(f -> {
                                            // Keys are lower-cased so columns match fields
                                            // regardless of case. toMap throws if two fields
                                            // differ only in case.
                                            f.setAccessible(true);//allow private fields
                                            return f.getName().toLowerCase();
                                          }, Function.identity()));
      //check if we have one field for each column and create the field list
      try (Connection con = factory.getConnection();
           Statement stm = con.createStatement();
           ResultSet rs = stm.executeQuery("SELECT * FROM " + tableName);) {
        ResultSetMetaData meta = rs.getMetaData();
        List<String> missingColumns = new ArrayList<>();
        for (int i = 1; i <= meta.getColumnCount(); i++) {
          String name = meta.getColumnName(i).toLowerCase();
          // Removing matched fields leaves in fieldMap only the fields that have no column. Those
          // are checked below.
          Field field = fieldMap.remove(name);
          if (field != null) {
            modelFields.add(field);
          } else if (i == 1) {
            idColumnName = meta.getColumnName(i);
          } else {
            missingColumns.add(name);
          }
        }
        // Extra columns only cause a warning. Inserts do not set them, so they get the database
        // defaults.
        if (missingColumns.size() > 0) {
          LogManager.getApplicationLogger()
                    .warn("Missing model fields for database columns: " + missingColumns
                        + " of table '" + tableName + "'. This may have no visible effect if there are defaults defined for these columns in the database");
        }
        // A field without a column is fatal, because the SELECT names every field.
        if (fieldMap.size() > 0) {
          throw new IllegalStateException("Missing database columns for model fields: "
              + Arrays.toString(fieldMap.keySet().toArray())
              + " in database table '" + tableName + "'");
        }
      } catch (Exception e) {
        // Any failure, including the checks above, ends here. initialized stays false.
        throw new IllegalStateException("Cannot create cache instance for table '" + tableName + "'", e);
      }
      // Order matters: load rows, add defaults, then set the flag, all under the lock. Other
      // threads therefore never see initialized with a half-filled cache.
      updateCacheValues();
      addDefaultData(cacheMap);
      initialized = true;
    }
    // Listeners are called outside the lock.
    notifyListeners();
  }

  /**
   * @return get the number defining when this manager needs to be initialized by veto. Default is 100.
   */
  protected int requiredVetoOrder() {
    return 100;
  }

  /**
   * Should not be needed. Only for debugging.
   */
  @Deprecated
  public void reloadFromDatabase() {
    // Checked outside the lock. A listener that calls back into this method during the reload
    // returns here at once.
    if (reloading) {
      //prevent nested reloads while a reload is running
      return;
    }
    synchronized (cacheMonitor) {
      reloading = true;
      try {
        // On the first call this already loads the cache, and updateCacheValues then reads the
        // table again.
        checkInitialization();
        updateCacheValues();
        addDefaultData(cacheMap);
        initialized = true;
        // Unlike the other notifications, listeners here run while cacheMonitor is held.
        notifyListeners();
      } finally {
        reloading = false;
      }
    }
  }

  /**
   * Hook for entries that are not in the table. It runs after every full load, with cacheMonitor
   * held.
   */
  protected void addDefaultData(Map<Integer, T> map) {
    //nothing to do here
  }

  public List<T> getAll(boolean validOnly) {
    try {
      // An initialization failure is logged and yields an empty list instead of an exception.
      checkInitialization();
    } catch (IllegalStateException exc) {
      // there may be an initialization error
      HDLogger.error("initialization of fields manager " + this.modelClass + " failed");
      HDLogger.error(exc);
      return new ArrayList<>();
    }
    List<T> result;
    synchronized (cacheMonitor) {
      // Copy taken under the lock, so callers may iterate while the cache changes.
      result = new ArrayList<>(cacheMap.values());
    }
    // validOnly drops only entries that implement Deletable and are marked deleted.
    if (validOnly) {
      result = result.stream()
                     .filter(e -> !(e instanceof Deletable) || !((Deletable)e).isDeleted())
                     .collect(Collectors.toList());
    }
    return result;
  }

  /**
   * Adds new entry if id was not defined or was set to {@link #AUTO_GENERATE_KEY}.
   * Updating the database could modifying the id, so check the returned id.
   * @throws SQLException if database-communication fails
   */
  public int add(T vo) throws SQLException {
    addOrUpdate(vo, false);
    return vo.getId();
  }

  /**
   * If the data for that id already exists, it will be just updated.
   * Updating the database could modifying the id, so check the returned id.
   * @throws SQLException if database-communication fails
   */
  public void update(T vo) throws SQLException {
    addOrUpdate(vo, true);
  }

  /**
   * Execute operations that need these manager caches but must not make those caches
   * visible before all database statements finished successfully.
   *
   * @param operation operation that writes one or more rows through this manager or a related manager
   * @param <R> result type
   * @return result
   * @throws SQLException if a database operation fails
   */
  protected final <R> R executeAtomicBatch(AtomicBatchOperation<R> operation) throws SQLException {
    if (operation == null) {
      throw new IllegalArgumentException("Cannot execute a null batch operation");
    }
    // A batch needs its own auto-commit connection, so it refuses to start inside an open
    // transaction.
    rejectAmbientTransaction();
    checkInitialization();

    boolean notify = false;
    R result;
    synchronized (cacheMonitor) {
      Connection transactionConnection = factory.getConnection();
      boolean handedToTransaction = false;
      try {
        if (!transactionConnection.getAutoCommit()) {
          throw new SQLException("Cannot execute an atomic batch inside an existing database transaction");
        }
        // From here the connection is passed to executeAsTransaction and is not closed by this
        // method.
        handedToTransaction = true;
        // While depth is above 0, notifyListeners only records a change, and the outermost batch
        // decides whether to notify.
        atomicBatchDepth++;
        try {
          result = DatabaseTransactionUtils.executeAsTransaction(transactionConnection,
                                                                 connection -> operation.execute());
          // Only the outermost batch takes the recorded change, so listeners hear once per batch.
          if (atomicBatchDepth == 1) {
            notify = atomicBatchChanged;
            atomicBatchChanged = false;
          }
        } catch (SQLException | RuntimeException | Error ex) {
          // After a failure the cache may hold writes made during the batch, so the outermost
          // batch rebuilds it from the database.
          if (atomicBatchDepth == 1) {
            atomicBatchChanged = false;
            updateCacheValues();
            addDefaultData(cacheMap);
          }
          throw ex;
        } finally {
          atomicBatchDepth--;
        }
      } finally {
        // Reached only when the auto-commit check failed, so the connection is closed here.
        if (!handedToTransaction) {
          try {
            transactionConnection.close();
          } catch (SQLException ignore) {
          }
        }
      }
    }
    // Listeners run after cacheMonitor is released.
    if (notify) {
      notifyListeners();
    }
    return result;
  }

  private static void rejectAmbientTransaction() throws SQLException {
    // Fails when ConnectionFactory reports a transaction connection that is still open.
    Connection ambientConnection = ConnectionFactory.getCurrentConnectionWithTransaction();
    if (ambientConnection != null && !ambientConnection.isClosed()) {
      throw new SQLException("Cannot execute an atomic batch inside an existing database transaction");
    }
  }

  @FunctionalInterface
  protected interface AtomicBatchOperation<R> {
    /**
     * Work run by executeAtomicBatch as one database transaction.
     */
    R execute() throws SQLException;
  }

  private void addOrUpdate(T vo, boolean update) throws SQLException {
    if (vo == null) {
      throw new IllegalArgumentException("Cannot update a null-Object");
    }
    checkInitialization();

    synchronized (cacheMonitor) {
      DatabaseTransactionUtils.executeWithToleranceOfTransientExceptions(() -> {
        addOrUpdateInTransaction(vo, update);
        return null;
      });
    }
    // Called after the lock is released. Inside an atomic batch this only marks the change.
    notifyListeners();
  }

  @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "SQL identifiers are trusted and the only value is a primitive int")
  private void addOrUpdateInTransaction(T vo, boolean update) throws SQLException {
    Integer idObject = vo.getId();
    T current = cacheMap.get(idObject);
    // An update needs a cached entry. An add is refused for a cached id, unless the cached entry's
    // id is -1.
    if (update && current == null) {
      throw new IllegalArgumentException("Cannot update entry ID " + vo.getId() + " since there is no such entry in the database");
    } else if (!update && current != null && current.getId() != -1) {
      throw new IllegalArgumentException("Cannot add ID=" + vo.getId() + " since there already is such entry, call update() to update the dataset");
    }
    // An entry equal to the cached one is not written, and no notification reaches the database.
    if (current != null && vo.equals(current)) {
      return;
    }
    // Only add with id -1 gets a generated id. Any other id is inserted as given.
    boolean insertMode = !update && (vo.getId() == -1);
    if (insertMode) {
      vo.setId(idGenerator.incrementAndGet());
    }

    // Selects the single row by its int id with an updatable, scrollable result set. An existing
    // row is updated; otherwise the insert row is used.
    StringBuilder insert = new StringBuilder("SELECT ");
    insert.append(getJoinedFieldNames());
    insert.append(" FROM ");
    insert.append(tableName);
    insert.append(" WHERE ");
    insert.append(idColumnName);
    insert.append("=");
    insert.append(vo.getId());
    String query = insert.toString();
    try (Connection con = factory.getConnection();
         Statement stm = con.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
         ResultSet rs = stm.executeQuery(query)) {
      // A row in the table but missing from the cache still blocks an add.
      if (rs.next()) {
        if (update) {
          //we can update the row
        } else {
          throw new IllegalArgumentException("Cannot add ID="
              + vo.getId()
              + " since there already is such entry, call update() to update the dataset");

        }
      } else {
        if (update) {
          throw new IllegalArgumentException("There is no dataset for ID=" + vo.getId() + " to be updated");
        }
        rs.moveToInsertRow();
        // A fresh instance goes into the cache, so the caller's vo is never cached itself.
        current = createModelInstance();
        //initialize the primary key
        rs.updateObject(1, Integer.valueOf(vo.getId()));
        if (vo.getId() != -1) {
          // A given id raises the generator. Example: generator at 12, add id 20, then the next
          // auto id is 21.
          idGenerator.set(Math.max(idGenerator.get(), vo.getId()));
        }
      }
      for (int i = 0; i < modelFields.size(); i++) {
        updateResultSetValueFromModelValue(vo, modelFields.get(i), rs, i + 2);
      }
      beforeUpdateOrInsertRow(rs, vo, con, update);
      if (update) {
        rs.updateRow();
      } else {
        rs.insertRow();
        // Leaves the insert row, so the read-back below comes from a real row.
        rs.last();
      }
      // The cache takes the values as stored in the database, not as passed in.
      setDataFromResult(rs, current);

      // Updates change the cached instance in place. Only inserts add a new map entry.
      if (!update) {
        cacheMap.put(current.getId(), current);
      }
      // re-set values from results
      setDataFromResult(rs, vo);
    } catch (IllegalArgumentException e) {
      // Argument and SQL errors pass through unchanged. Reflection errors are wrapped as
      // SQLException.
      throw e;
    } catch (SQLException e) {
      throw e;
    } catch (Exception e) {
      throw new SQLException("Unable to store field value to database", e);
    }
  }

  /**
   * Override this method to write customized columns.
   *
   * @param vo the modified data
   * @param field the field to be written
   * @param rs the result-set
   * @param columnIndex the index to write (start with 1)
   * @throws IllegalAccessException if the read-access to the field fails
   * @throws SQLException if thrown by JDBC driver
   */
  protected void updateResultSetValueFromModelValue(T vo, Field field, ResultSet rs, int columnIndex) throws
      IllegalAccessException,
      SQLException {
    rs.updateObject(columnIndex, field.get(vo));
  }

  /**
   * Override this method to make some final changes to the row in the <code>mainResultSet</code> ResultSet
   * @param mainResultSet the result-set positioned on the row to write
   * @param vo the modified data
   * @param con the connection of the result-set
   * @param update true for an update, false for an insert
   * @throws SQLException if thrown by JDBC driver
   */
  protected void beforeUpdateOrInsertRow(ResultSet mainResultSet, T vo, Connection con, boolean update) throws
      SQLException {
    //void implementation
  }

  /**
   * Removes the ID from the database.
   * @param id the id that should be removed. If not already in database, it is ignored.
   * @return the removed VO at the ID, can be used to decide whether to
   * update or delete other data.
   * @throws SQLException if database-communication fails
   */
  @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "does not take user input")
  public T remove(int id) throws SQLException {
    checkInitialization();
    T result;
    synchronized(cacheMonitor) {
      try (Connection con = factory.getConnection();
           Statement stm = con.createStatement()) {
        // The id is an int, so only the table and column names enter the SQL text.
        stm.execute("DELETE FROM " + tableName + " WHERE " + idColumnName + "=" + id);
      }
      // The cache entry is removed only after the DELETE succeeded. It is null for an id that was
      // not cached.
      result = cacheMap.remove(Integer.valueOf(id));
    }
    Integer genericFiueldTypeId = getFieldTypeKeyForIcon();
    // Stored icons are removed only when the subclass names a field type.
    if(genericFiueldTypeId!=null) {
      TicketValueIconConfigProperty.removeStoredIconsForEntry(genericFiueldTypeId,id);
    }
    notifyListeners();
    return result;
  }

  /**
   * If stored icons exist for entries of this field type, the field type must be defined here.
   * Otherwise, the icons are not deleted when an entry gets removed.
   *
   * @return the ID of the generic field type, or null
   */
  protected @Nullable Integer getFieldTypeKeyForIcon() {
    return null;
  }

  /**
   * Add a {@link DataChangeListener}.
   * The change listener will called on every data change.
   * @param listener the listener
   */
  public void addDataChangeListener(@Nonnull DataChangeListener listener) {
    // A listener added twice is still called once per change.
    if(!listeners.contains(listener)) {
      listeners.add(listener);
    }    
  }

  /**
   * Remove a {@link DataChangeListener}.
   * @param listener the listener
   */
  public void removeDataChangeListener(@Nonnull DataChangeListener listener) {
    listeners.remove(listener);
  }

  private void notifyListeners() {
    synchronized (cacheMonitor) {
      // Inside an atomic batch, only the change is recorded; executeAtomicBatch notifies once at
      // the end.
      if (atomicBatchDepth > 0) {
        atomicBatchChanged = true;
        return;
      }
    }
    listeners.forEach(l -> {
      try {
        l.cacheUpdated();
      } catch(Throwable th) {
        LogManager.getApplicationLogger().error(th);
      }
    });
  }

  /**
   * get the icon
   * @param id the id
   * @param size the size of the icon
   * @return an url or null if no icon
   */
  public abstract URL getIcon(int id, int size);

  /**
   * Get an {@link URL} to the image with the <code>relativePath</code> for the given size.
   * Data images are resolved by the {@link TicketValuesImageResolver}. Otherwise the image is searched in the
   * image directories of the application data, then in the jar, and finally the path itself is used as URL.
   * For sizes other than 16 a <code>data:</code> URL with the scaled image is returned.
   * @param relativePath the relative path that is used to find the image in the workspace or in the jar, may be empty or null. 
   * 
   * @param size the given size
   * @return an URL, may be null
   */
  @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "Further up, we already make sure the relativePath is relative and contains no traversals.")
  protected URL resolveImageURL(String relativePath, int size) {
    // Lookup order: data image resolver, image directory, client image directory, base location,
    // class path under com/inet/helpdesk/images/, and last the path itself as a URL.
    if(StringFunctions.isEmpty(relativePath)) {
      return null;
    }

    URL urlToServe = null;
    try {

      // if we have a URL referring to data image it will be resolved by TicketValuesImageResolver
      urlToServe = TicketValuesImageResolver.getInstance().resolveDataImage(relativePath, size);
      if (urlToServe != null) {
        return urlToServe;
      }
      
      PersistenceEntry file = null;
      try {
        // Example: path "prio/high" with size 32 looks for "prio/high/32.png".
        file = AppDataLocation.getImageDirectory().resolve(relativePath + "/" + size + ".png");
        if (!file.exists()) {
          file = AppDataLocation.getClientImageDirectory().resolve(relativePath);
        }
        if (!file.exists()) {
          file = AppDataLocation.getBaseLocation().resolve(relativePath);
        }
      } catch (Exception exc) { // if IO-operations fail
        file = null;
      }
      if (file != null && file.exists()) {
        urlToServe = file.toURL();
      } else {
        String resPath = "com/inet/helpdesk/images/" + relativePath;
        urlToServe = GenericFieldsManager.class.getClassLoader().getResource(resPath);
        if (urlToServe != null && urlToServe.toString().endsWith("/")) { // some could deliver resources even if it is only a directory
            urlToServe = null;
        }
        if (urlToServe == null) {
          // fall back to using the path itself as URL
          urlToServe = new URL(relativePath);
        }
      }

      if (size == 16) {
        // 16 is the standard size, the original is delivered
        return urlToServe;
      }

      // scale all sizes but the standard size
      // create a data-url, pick the original file and scale it down
      try (InputStream inputStream = urlToServe.openStream()) {
        ImageScaler.ImageScalerResult result = ImageScaler.scale(inputStream, size);
        // "#scaled" is appended only when ImageScaler actually scaled the image.
        return new URL("data:image/png;base64," + Base64.getEncoder().encodeToString(result.getImageData())
                + (result.isScaled() ? "#scaled" : ""));
      } catch (Throwable t) {
        // if everything is broken, at least deliver original
        HDLogger.error(t);
        return urlToServe;
      }
    } catch (MalformedURLException e) {
        // Reached when the path is not a valid URL and nothing else matched, so the result is
        // null.
        return urlToServe;
    }
  }

  /**
 * Returns a map that associates every ticket value with its corresponding ID
 * @param onlyActiveEntries if you only want active entries returned
 * @return the display names by ID
 */
  public Map<Integer, String> getAllAttributeDisplayNames(boolean onlyActiveEntries){
      List<T> all = getAll(onlyActiveEntries);
      Stream<T> stream = all.stream();
      // A null display value becomes "", because toMap rejects null values.
      return stream.collect(Collectors.toMap(c -> c.getId(), c -> c.getDisplayValue() == null ? "" : c.getDisplayValue()));
  }

  /**
   * Returns the list entry for the given displayName (ignoring case), or null if there is no such entry
   * @param displayName the displayName of the searched object
   * @param validOnly {@link #getAll(boolean)}
   * @return the list entry for the given displayName
   */
  public T getByDisplayName(String displayName, boolean validOnly) {
    // The first match wins. The cache has hash order, so which of several equal names is returned
    // is unspecified.
    return getAll(validOnly).stream()
                            .filter(f -> f.getDisplayValue() != null && f.getDisplayValue().equalsIgnoreCase(displayName))
                            .findFirst()
                            .orElse(null);
  }

  /**
   * A listener for data changes
   */
  public interface DataChangeListener {

    /**
     * An event was fired because the database was updated
     */
    void cacheUpdated();
  }

}
