package srv.controller.ticket.attributes;

import java.util.ArrayList;

import srv.controller.OpenOrderController;
import srv.controller.ResourceMembership;
import srv.controller.ticket.Auftrag;
import srv.controller.ticket.timeline.ResourceTimeline;

/**
 * Wrapperklasse für eine Resource.
 */
public class Resource extends AuftragsAttribut
{
	/**
	 * Shared marker for "no working times"; hatZeiten compares against it by identity.
	 */
	private static final ResourceTimeline KEINE_ARBEITS_ZEITEN = new ResourceTimeline( ( long[][] ) null, new ArrayList<>() );
	private Resource[] subResources; // Kinder
	private Resource parentResources; // Eltern
	private ArrayList<ResourceMembership> memberships = new ArrayList<>();
	private String email;
	private int parentResID, escalationResID;
	private int bufferVersion; /* Wird als Merker benutzt fuer "realizeChanges()" */
	private int version;
	private ResourceTimeline derzeitigeArbeitsZeiten;
	private Object stundensatz;
	private int msg;

	/**
	 * Erzeugt eine Resource
	 * 
	 * @param id	Schlüssel
	 * @param name	Anzeigename
	 */
	public Resource( int id, String name )
	{
		super(id, name);
	}

	/**
	 * Gibt den Stundensatz zurück
	 * 
	 * @return Stundensatz
	 */
	public Object getHourlyRate()
	{
		return stundensatz;
	}

	/**
	 * Setzt den Stundensatz
	 *
	 * @param stundensatz Stundensatz
	 */
	public void setHourlyRate( Object stundensatz )
	{
		this.stundensatz = stundensatz;
	}

	/**
	 * Gibt die Email-Adresse der Ressource zurück.
	 * 
	 * @return Der Email-Wert
	 */
	public String getEmail()
	{
		return email;
	}

	/**
	 * Setzt die Email-Adresse der Ressource
	 * 
	 * @param email Der Email-Wert
	 */
	public void setEmail( String email )
	{
		this.email = email;
	}

	/**
	 * Gibt alle Members zurück
	 * 
	 * @return Members
	 */
	public ArrayList<ResourceMembership> getMembers()
	{
		return memberships;
	}

	/**
	 * Setzt die Memberliste
	 */
	public void setMembers( ArrayList<ResourceMembership> memberships )
	{
		this.memberships = memberships;
	}

	/**
	 * Setzt den Primärschlüssel der übergeordneten Resource
	 * 
	 * @param par	ParentID
	 */
	public void setParentID( int par )
	{
		parentResID = par;
	}

	/**
	 * Gibt den Primärschlüssel der übergeordneten Resource zurück
	 * 
	 * @return ParentID
	 */
	public int getParentID()
	{
		return parentResID;
	}

	/**
	 * Setzt die ID der Eskalations-Resource
	 * 
	 * @param esca	EscalationID
	 */
	public void setEscalationID( int esca )
	{
		escalationResID = esca;
	}

	/**
	 * Gibt die ID der Eskalations-Resource zurück
	 * 
	 * @return EscalationID
	 */
	public int getEscalationID()
	{
		return escalationResID;
	}

	/**
	 * Löscht die übergebene Resource aus der Liste der Unter-Resourcen. Die Eltern-Referenz der anderen Resource wird aber NICHT auf <code>null</code> gesetzt (parentResources)
	 * 
	 * @param sub	die zu löschende Resource
	 */
	public void removeSubRessource( Resource sub )
	{
		// No-op without children or when sub is not found; identity comparison, array shrinks by
		// one.
		if( subResources == null ) return;
				
		for( int i = 0; i < subResources.length; i++ )
		{
			if( subResources[ i ] == sub )
			{
				Resource[] newRes = new Resource[ subResources.length - 1 ];
				if( i > 0 )
					System.arraycopy( subResources, 0, newRes, 0, i );
				// E.g. length 3, i = 1: index 0 was copied above, now index 2 moves to 1; for the
				// last element this copies nothing.
				System.arraycopy( subResources, i + 1, newRes, i, newRes.length - i );
				subResources = newRes;
				return;
			}
		}

	}

	/**
	 * Gibt die ÜBERGEORDNETE Resource zurück
	 * 
	 * @return Resource oder <code>null</code>
	 */
	public Resource getParentResource()
	{
		return parentResources;
	}

	/**
	 * Gibt die UNTERGEORDNETen Resources zurück
	 * 
	 * @return Resources oder <code>null</code>
	 */
	public Resource[] getSubResources()
	{
		return subResources;
	}

	/**
	 * Entfernt diese Resource aus der übergeordneten Resource
	 */
	public void removeFromParent()
	{
		if( parentResources != null )
		{
			parentResources.removeSubRessource( this );
			parentResources = null;
		}
		// The parent id is reset even when no parent object was linked.
		setParentID( 0 );
	}

	/**
	 * Fügt eine Unter-Resource hinzu. Ein Platz einer ungültigen oder fremden Unter-Resource wird dabei wiederverwendet.
	 */
	public void addSubRessource( Resource sub )
	{
		// Only detached from a different parent, so re-adding an existing child keeps its link.
		if( sub.parentResources != this )
		{
			sub.removeFromParent();
			sub.parentResources = this;
		}
		
		sub.setParentID(getKey());
		
		if(subResources == null)
		{
			subResources = new Resource[1];
			subResources[0] = sub;
		}
		else
		{
			int pos = -1, stale = -1;
			// Checking each other child calls ensureResourceValidity, which may detach invalid
			// children as a side effect.
			for(int i = 0; i < subResources.length; i++)			
				if(subResources[i] == sub)
					pos = i;
				else if( subResources[ i ] != null )
				{
					// ungültige oder nicht mehr zugehörige Unter-Resource ersetzen
					if(( !subResources[i].ensureResourceValidity()) || (subResources[i].parentResID != this.getKey()))
					{
						if(stale == -1)
						{
							stale = i;
						}
					}
				}
			if(pos == -1 && stale != -1)
			{
				pos = stale;
				subResources[pos] = sub;
			}
			// sub was neither present nor placed in a stale slot, so the array grows by one.
			if(pos == -1)
			{
				Resource[] newSubs = new Resource[ subResources.length + 1 ];
				System.arraycopy( subResources, 0, newSubs, 0, subResources.length );
				newSubs[ subResources.length ] = sub;
				subResources = newSubs;
			}
		}
		
	}
	
	/**
	 * Prüft, ob dieses Resource-Objekt gültig ist.<br>
	 * Ungültige Resourcen werden von ihren Eltern und Kindern gelöst.
	 * 
	 * @return true wenn die Resource gültig ist, andernfalls false
	 */
	public boolean ensureResourceValidity()
	{
		// Only invalid resources that still have links are detached; valid ones are left
		// untouched.
		if( !isValid() && ( parentResID > 0 || subResources != null || parentResources != null ) )
		{
			if( subResources != null )
			{
				// Eltern-Referenz der Kinder auf dieses Objekt entfernen
				for( int i = 0; i < subResources.length; i++ )
					if( subResources[ i ] != null && subResources[ i ].parentResources == this )
						subResources[ i ].parentResources = null;
				subResources = null;
			}
			if( parentResources != null )
			{
				parentResources.removeSubRessource( this );
				parentResources = null;
			}
			// After this the resource has no parent id, no children and no parent object.
			parentResID = 0;
		}
		
		return isValid();
	}

	/**
	 * Setzt die Version des Puffers (s. auch realizeChanges)
	 *
	 * @param vers	Versionsnummer
	 */
	public void setBufferVersion( int vers )
	{
		// The buffer version only ever increases; lower values are ignored.
		if( vers > bufferVersion )
			bufferVersion = vers;
	}

	/**
	 * Übernimmt die BufferVersion als interne Version der Resource,
	 * falls diese höher ist, und gibt sie an den Controller weiter.
	 * 
	 * @param chef	OpenOrderController
	 */	
	public void realizeChanges( OpenOrderController chef )
	{
		// The controller is told only when the version actually increases.
		if( bufferVersion > version )
		{
			version = bufferVersion;
			chef.setVersion(version);
		}
	}

	/**
	 * Gibt die interne Version der Resource zurück
	 *
	 * @return	Versionsnummer
	 */
	public int getVersion()
	{
		return version;
	}

	/**
	 * Gibt an, ob die Ressource Arbeitszeiten hat
	 * 
	 * @return boolean
	 */
	public boolean hatZeiten()
	{
		// Resource 0 always counts as having working times, whatever its timeline.
		return ( ( getKey() == 0 ) || ( isValid() && derzeitigeArbeitsZeiten != null && derzeitigeArbeitsZeiten != KEINE_ARBEITS_ZEITEN ) );
	}

	public ResourceTimeline getDerzeitigeArbeitsZeiten()
	{
		// Außer der Resource 0 erhalten ungültige Resourcen oder Resourcen ohne Arbeitszeiten die Default-Arbeitszeiten
		if( getKey() != 0 && ( ( derzeitigeArbeitsZeiten  == null || !isValid() ) ) )
			derzeitigeArbeitsZeiten = KEINE_ARBEITS_ZEITEN;
		return derzeitigeArbeitsZeiten;
	}

	public void setDerzeitigeArbeitsZeiten( ResourceTimeline ws )
	{
		derzeitigeArbeitsZeiten = ws;
	}

	public static ResourceTimeline getDefaultArbeitsZeiten()
	{
		return KEINE_ARBEITS_ZEITEN;
	}

	@Override
	public Auftrag.Field getField()
	{
		return Auftrag.Field.RESOURCE;
	}

	public void setMsg( int msg )
	{
		this.msg = msg;
	}

	public int getMsg()
	{
		return msg;
	}

	@Override
	public int compareTo( AuftragsAttribut o )
	{
		// Attribute unterschiedlicher Klassen werden nach dem Klassennamen sortiert
		if( o.getClass() != getClass() ) 
			return getClass().getName().compareTo(o.getClass().getName());
		
		Resource sip = ( ( Resource ) o );
		// Children sort under their parent id: parent 5, children 7 and 9 with parent id 5, and
		// resource 6 give 5, 7, 9, 6.
		int thisPrimID = ( ( ( getParentID() > 0 ) ? getParentID() : getKey() ) );
		int otherPrimID = ( ( ( sip.getParentID() > 0 ) ? sip.getParentID() : sip.getKey() ) );
		
		if( thisPrimID != otherPrimID )
			return ( thisPrimID > otherPrimID ) ? 1 : -1;
		else
			return ( getKey() == sip.getKey( ) ? 0 : ( getKey( ) > sip.getKey( ) ? 1 : -1 ) );
	}

	@Override
	public String toString() {
		// The child suffix is left out when the parent id equals the resource's own key.
		return "Resource #" + getKey() + ( getParentID() > 0 && getParentID() != getKey() ? ", Child of #" + getParentID() : "" ); 
	}

}
