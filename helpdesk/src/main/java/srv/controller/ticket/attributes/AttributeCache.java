package srv.controller.ticket.attributes;

import com.inet.helpdesk.core.HDLogger;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import srv.controller.IntObjectHashMap;
import srv.controller.ticket.attributes.factory.AttributeFactory;

/**
 * Generischer Cache für alle Auftragsattribute.<br>
 * Über diesen Cache können Attributsobjekte erzeugt und verwaltet werden. Die Objekte werden über die jeweilige AttributeFactory erzeugt.
 *
 * @param <T> Typ des Attributs
 */
public class AttributeCache<T extends AuftragsAttribut>
{
	/*
	 * cacheMap: enthält alle Attribute, egal ob diese gültig oder ungültig sind.
	 * reverseMap: bildet den Vergleichsstring auf den Schlüssel ab; gültige Attribute haben dabei Vorrang vor ungültigen.
	 */	
	private IntObjectHashMap<T> cacheMap = new IntObjectHashMap<T>();
	private Map<String, Integer> reverseMap = new HashMap<String, Integer>();
	private AttributeFactory<T> factory;

	public AttributeCache( AttributeFactory<T> factory )
	{
		this.factory = factory;
	}

	/**
	 * Lädt alle Attribute aus der DB in den Cache.<br>
	 * Unterattribute werden über die abstrakte Methode {@link AttributeFactory#createAttributeFromResult(AuftragsAttribut, ResultSet, boolean) AttributeFactory.createAttributeFromResult}
	 * geladen und über die konkrete AttributeFactory beigesteuert.
	 * 
	 * @param con				Connection
	 * @param gatherRemoves		true, wenn die entfernten Einträge gesammelt werden sollen
	 * @return Liste der entfernten Einträge oder <code>null</code>
	 */
	public List<T> loadData( Connection con, boolean gatherRemoves )
	{
		Statement st = null;
		ResultSet rs = null;
		List<T> removes = null;
		// The new maps are filled on the side and only swapped in at the end, so a failed load
		// leaves the previous cache contents in place.
		IntObjectHashMap<T> newData = new IntObjectHashMap<T>(cacheMap.capacity());
		Map<String, Integer> newReverseMap = new HashMap<String, Integer>();
		
		try
		{
			st = con.createStatement();
			rs = st.executeQuery( factory.getQuery() );
			rs = new MemoryReducingResultSet( rs );
			
			// The lock covers the whole row loop, so get, getKey and getFromResult block until the
			// reload has finished.
			synchronized( this )
			{
				while(rs.next())
				{
					int key = factory.getKeyFromResult( rs );
					// The cached instance is handed to the factory so it can refresh that object
					// rather than build a new one.
					T attr = cacheMap.get( key );
					attr  = factory.createAttributeFromResult(attr, rs, false);
					// Stored under the key the attribute reports, not the key read from the row.
					newData.put(attr.getKey(), attr);
				
					// Ungültige Attribute überschreiben keinen vorhandenen Eintrag der Reverse-Map
					if( !attr.isValid() && newReverseMap.get(attr.getCompareString()) != null ) continue;
					
					// Valid attributes always overwrite, so of two valid rows with the same
					// compare string, the later row wins the reverse lookup.
					newReverseMap.put(attr.getCompareString(), attr.getKey());
				}
				
				// Removed entries are keys present in the old cache but absent from the new
				// result; e.g. old keys 1,2,3 and new 1,3 give [entry 2].
				if ( gatherRemoves ) {
					removes = new ArrayList<>();
					for( int id : cacheMap.getAllKeys() )
						if( newData.get( id ) == null  )
						{
							// Alte Attribute werden in der Ergebnisliste gespeichert
							T removedEntry = cacheMap.get( id );
							if( removedEntry != null )
								removes.add( removedEntry );
						}
				}
				
				// Both maps are replaced together inside the lock so readers never see one new and
				// one old map.
				cacheMap = newData;
				reverseMap = newReverseMap;
			}// ~Synchronized
		}
		catch(Throwable er)
		{
			HDLogger.error( er );
		}
		finally
		{
			// rs or st is still null when an earlier step failed; the resulting exception is
			// caught here like any close failure.
			try
			{
				rs.close();
			}
			catch(Throwable e)
			{
			}
			try
			{
				st.close();
			}
			catch(Throwable e)
			{
			}
		}
		
		// null when gatherRemoves is false or the load failed.
		return removes;
	}

	/**
	 * Löscht einen Eintrag aus dem Cache
	 * 
	 * @param id
	 */
	protected synchronized void remove( int id )
	{
		// Objekt auslesen
		T current = cacheMap.get( id );
		if( current != null )
		{
			// aus beiden Tabellen entfernen
			cacheMap.remove( id );
			reverseMap.remove( current.getCompareString(), Integer.valueOf( current.getKey() ) );
		}
	}

	/**
	 * Gibt das Auftragsattribut mit der übergebenen ID aus dem Cache zurück.
	 * 
	 * @param id		ID des Attributs
	 * @return Auftragsattribut oder <code>null</code> wenn nicht vorhanden
	 */
	public synchronized T get( int id )
	{
		return cacheMap.get( id );
	}

	/**
	 * Gibt das Attribut zurück, das mit der aktuellen Resultset-Zeile zusammenhängt.<br>
	 * Berücksichtigt werden nur Key-Values.<br>
	 * Nicht vorhandene Attribute werden erzeugt und im Cache gespeichert.
	 * 
	 * @param rs		Resultset
	 * @return Attribut
	 */
	public T getFromResult( ResultSet rs ) throws SQLException
	{
		return getFromResult( rs, true );
	}

	/**
	 * Gibt das Attribut zurück, das mit der aktuellen Resultset-Zeile zusammenhängt.
	 * Nicht vorhandene Attribute werden erzeugt und im Cache gespeichert.
	 * 
	 * @param rs			Resultset
	 * @param keyValuesOnly	true wenn nur KEY-Werte, keine Name-Werte, keine Unterobjekte
	 *               		geladen werden sollen
	 * @return Attribut
	 */
	protected T getFromResult( ResultSet rs, boolean keyValuesOnly ) throws SQLException
	{
		T attr = null;
		// Numeric fields are looked up by key, all others by name.
		if( factory.getFactoryField().isNumeric() )
		{
			int key = factory.getKeyFromResult( rs );
			// The key is read before taking the lock; only the lookup and insert are locked.
			synchronized( this )
			{
				attr = cacheMap.get( key );
				if( attr == null )
				{
					attr = factory.createAttributeFromResult( null, rs, keyValuesOnly );
					cacheMap.put( key, attr );
					// Same reverse-map rule as in loadData: an invalid attribute only fills an
					// empty slot.
					if(attr.isValid() || reverseMap.get(attr.getCompareString()) == null)
						reverseMap.put( attr.getCompareString(), attr.getKey() );
				}
				else if( !keyValuesOnly )
				{
					factory.createAttributeFromResult( attr, rs, keyValuesOnly );
				}
			}
		}
		else
		{
			String key = factory.getNameFromResult(rs );
			// A missing name is treated as the empty string.
			if(key == null) key = "";
			synchronized( this )
			{
				attr = cacheMap.get( key );
				if( attr == null )
				{
					attr = factory.createAttributeFromResult( null, rs, keyValuesOnly );
					cacheMap.put( key, attr );
					if(attr.isValid() || reverseMap.get(attr.getCompareString()) == null)
						reverseMap.put( attr.getCompareString(), attr.getKey() );
				}
				else if( !keyValuesOnly )
				{
					factory.createAttributeFromResult( attr, rs, keyValuesOnly );
				}
			}
		}

		return attr;
	}

	/**
	 * Gibt den Schlüsselwert des Attributs zurück z.b. -1, 2, 16<br>
	 * Wurde kein Wert gefunden, wird -1 zurückgegeben
	 * 
	 * @param compareValue	Vergleichswert
	 * @return int - Schlüsselwert 
	 */
	public synchronized int getKey(String compareValue)
	{
		// Both a null argument and an unknown compare string yield -1.
		if(compareValue == null) return -1;
		Integer key = reverseMap.get(compareValue);
		 return key != null ? key.intValue() : -1;
	}

	/**
	 * Gibt ein Array aller Keywerte des Caches zurück
	 * 
	 * @return key-Array
	 */
	public synchronized int[] getAllKeys()
	{
		return cacheMap.getAllKeys();
	}

	/**
	 * Gibt die Anzahl aller Objekte im Cache zurück
	 * 
	 * @return int
	 */
	public int size()
	{
		// Not synchronized; reads whichever map is current at the time.
		return ( cacheMap == null ? 0 : cacheMap.size() );
	}

	/**
	 * Fügt ein Objekt in den Cache ein
	 * 
	 * @param objToAdd		Objekt, das gespeichert werden soll
	 */
	public synchronized void put( T objToAdd )
	{
		// Only the key map is updated; getKey finds this object by name only after the next
		// loadData or getFromResult insert.
		cacheMap.put( objToAdd.getKey(), objToAdd );		
	}

}
