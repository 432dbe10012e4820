// Stand-in for the platform's system permission, written from the program's calls; not the maker's code.
package com.inet.permissions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.inet.classloader.I18nMessages;

/**
 * A system permission, known by its key. Permissions are registered once and then looked up by key. A permission
 * may have a parent: whoever has the child has the parent too. {@link #CONFIGURATION} (the administration) includes
 * all others.
 */
public class Permission {

    private static final Map<String, Permission> PERMISSIONS = new LinkedHashMap<>();

    private static final Map<String, Integer> CATEGORIES = new LinkedHashMap<>();

    /** the administration of the system; includes every other permission */
    public static final Permission CONFIGURATION = valueOfExistingOrCreate( "configuration" );

    private final String key;

    private String category;

    private String parentKey;

    private int sortId;

    private boolean hidden;

    private Class<?> owner;

    /**
     * Creates a permission that is not registered, e.g. to compare with; use {@link #valueOfExistingOrCreate(String)}
     * or {@link SystemPermissionManager#add} to register one.
     * @param key the key
     */
    public Permission( String key ) {
        if( key == null || key.isEmpty() ) {
            throw new IllegalArgumentException( "key must not be empty" );
        }
        this.key = key;
    }

    /**
     * Registers a category of permissions.
     * @param category the key of the category
     * @param sortId the position when listed
     * @param owner the class whose resources translate the category
     */
    public static void createCategory( String category, int sortId, Class<?> owner ) {
        synchronized( PERMISSIONS ) {
            CATEGORIES.put( category, sortId );
        }
    }

    /**
     * @param key the key
     * @return the registered permission
     * @throws IllegalArgumentException if no permission with this key is registered
     */
    public static Permission valueOf( String key ) {
        synchronized( PERMISSIONS ) {
            Permission permission = PERMISSIONS.get( key );
            if( permission == null ) {
                throw new IllegalArgumentException( "No permission with the key: " + key );
            }
            return permission;
        }
    }

    /**
     * @param key the key
     * @return the registered permission, or a new registered one if there was none
     */
    public static Permission valueOfExistingOrCreate( String key ) {
        synchronized( PERMISSIONS ) {
            return PERMISSIONS.computeIfAbsent( key, Permission::new );
        }
    }

    /**
     * Registers or completes a permission.
     * @param key the key
     * @param category the category
     * @param parentKey the key of the parent or null
     * @param sortId the position when listed
     * @param hidden whether it is hidden from the user interface
     * @param owner the class whose resources translate the permission
     * @return the permission
     */
    static Permission register( String key, String category, String parentKey, int sortId, boolean hidden, Class<?> owner ) {
        synchronized( PERMISSIONS ) {
            Permission permission = valueOfExistingOrCreate( key );
            permission.category = category;
            permission.parentKey = parentKey;
            permission.sortId = sortId;
            permission.hidden = hidden;
            permission.owner = owner;
            return permission;
        }
    }

    /**
     * @return all registered permissions
     */
    public static Permission[] values() {
        synchronized( PERMISSIONS ) {
            return PERMISSIONS.values().toArray( new Permission[0] );
        }
    }

    /**
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     * @return the category or null
     */
    public String getCategory() {
        return category;
    }

    /**
     * @return the key of the parent permission or null
     */
    public String getParentKey() {
        return parentKey;
    }

    /**
     * @return the translated name: the message "permission.&lt;key&gt;" of the owner's resources, else the key
     */
    public String getDisplayName() {
        return translate( owner, "permission." + key, key );
    }

    /**
     * @return the translated name of the category: the message "permission.category.&lt;category&gt;" of the owner's
     *         resources, else the category
     */
    public String getCategoryDisplayName() {
        String name = category == null ? "" : category;
        return translate( owner, "permission.category." + name, name );
    }

    /**
     * Looks a message up in the resources "&lt;package of owner&gt;.i18n.LanguageResources".
     */
    private static String translate( Class<?> owner, String messageKey, String fallback ) {
        if( owner == null ) {
            return fallback;
        }
        try {
            String text = new I18nMessages( owner.getPackage().getName() + ".i18n.LanguageResources", owner ).getMsgAllowMissing( messageKey );
            return text == null || text.isEmpty() ? fallback : text;
        } catch( RuntimeException ex ) {
            return fallback;
        }
    }

    /**
     * Whether this permission, given to someone, grants the other one: it is the same, the administration, or a
     * descendant of the other.
     * @param other the required permission
     * @return true if it is granted
     */
    public boolean includes( Permission other ) {
        if( other == null ) {
            return false;
        }
        if( this.equals( other ) || this.equals( CONFIGURATION ) ) {
            return true;
        }
        List<String> seen = new ArrayList<>();
        String parent = parentKey;
        while( parent != null && !seen.contains( parent ) ) {
            if( parent.equals( other.key ) ) {
                return true;
            }
            seen.add( parent );
            Permission p;
            synchronized( PERMISSIONS ) {
                p = PERMISSIONS.get( parent );
            }
            parent = p == null ? null : p.parentKey;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public boolean equals( Object obj ) {
        return obj instanceof Permission && key.equals( ((Permission)obj).key );
    }

    @Override
    public String toString() {
        return key;
    }
}
