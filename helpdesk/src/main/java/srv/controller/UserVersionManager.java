/*
 * Keeps a global user-version counter and, per account GUID, the user version at which that
 * account last changed plus a count of its order changes, all guarded by one read-write lock.
 * incUserVersion raises the global counter and stamps the account with the new value, so
 * getChangedUsers can compare a session's checked version against every stamp and list the
 * accounts changed since then. Accounts without an entry read as the defaults.
 * getUserGroupChangesVersion looks up the accounts of some groups and reports the largest order
 * version among them.
 */
package srv.controller;

import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

/**
 * Verwaltet eine globale Benutzerversion sowie je Benutzer die Benutzer- und Auftragsversion.
 */
public class UserVersionManager
{
	/**
	 * Mutable pair of counters; its setters are package-private, so outside callers can only read
	 * the values.
	 */
	public static class Versions
	{
		private int userVersion;
		private int orderVersion;

		public Versions(int userVersion, int orderVersion)
		{
			this.userVersion = userVersion;
			this.orderVersion = orderVersion;
		}

		void setUserVersion(int userVersion)
		{
			this.userVersion = userVersion;
		}

		void setOrderVersion(int orderVersion)
		{
			this.orderVersion = orderVersion;
		}

		public int getUserVersion()
		{
			return userVersion;
		}

		public int getOrderVersion()
		{
			return orderVersion;
		}
	}

	/**
	 * Shared instance returned by getInstance; the package-private constructor still allows other
	 * instances inside this package.
	 */
	private static final UserVersionManager INSTANCE = new UserVersionManager();

	private static final int DEFAULT_USER_VERSION = 1;

	private static final int DEFAULT_ORDER_VERSION = 0;

	private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();

	private final Map<GUID, Versions> versionMap = new HashMap<>();

	/**
	 * Starts at DEFAULT_USER_VERSION (1) and is only raised, by incUserVersion.
	 */
	private int currentUserVersion = DEFAULT_USER_VERSION;

	UserVersionManager()
	{
	}

	public static UserVersionManager getInstance()
	{
		return INSTANCE;
	}

	public int getCurrentUserVersion()
	{
		try
		{
			readWriteLock.readLock().lock();
			return currentUserVersion;
		}
		finally
		{
			readWriteLock.readLock().unlock();
		}
	}

	public Versions getVersions(GUID userId)
	{
		try
		{
			readWriteLock.readLock().lock();
			Versions ver = versionMap.get(userId);

			if (ver == null)
			{
				// Unknown accounts read as user version 1 and order version 0 without being added
				// to the map.
				return new Versions(DEFAULT_USER_VERSION, DEFAULT_ORDER_VERSION);
			}

			// Returns a copy, so later increments do not change what the caller holds, and the
			// caller cannot change the stored counters.
			return new Versions(ver.getUserVersion(), ver.getOrderVersion());
		}
		finally
		{
			readWriteLock.readLock().unlock();
		}
	}

	public void incUserVersion(GUID accountID)
	{
		try
		{
			readWriteLock.writeLock().lock();
			Versions ver = versionMap.get(accountID);

			if (ver == null)
			{
				ver = new Versions(DEFAULT_USER_VERSION, DEFAULT_ORDER_VERSION);
				versionMap.put(accountID, ver);
			}

			// Example: with the counter at 5, incUserVersion(A) sets the counter and A's user
			// version to 6, and a later call for B stamps 7.
			ver.setUserVersion(++currentUserVersion);
		}
		finally
		{
			readWriteLock.writeLock().unlock();
		}
	}

	/*
	 * Erhoeht die Auftragsversion eines Users.
	 */
	public void incOrderVersion(GUID accountID)
	{
		try
		{
			readWriteLock.writeLock().lock();
			Versions ver = versionMap.get(accountID);

			if (ver == null)
			{
				ver = new Versions(DEFAULT_USER_VERSION, DEFAULT_ORDER_VERSION);
				versionMap.put(accountID, ver);
			}

			// Per-account counter, independent of currentUserVersion.
			ver.setOrderVersion(ver.getOrderVersion() + 1);
		}
		finally
		{
			readWriteLock.writeLock().unlock();
		}
	}

	public void removeVersions(GUID accountID)
	{
		try
		{
			readWriteLock.writeLock().lock();
			versionMap.remove(accountID);
		}
		finally
		{
			readWriteLock.writeLock().unlock();
		}
	}

	public String getChangedUsers(UserSession session)
	{
		if (session == null)
			return "";

		try
		{
			readWriteLock.readLock().lock();

			int version = session.getCheckedVersion();
			// A session whose checked version is below 1, such as the 0 a new UserSession starts
			// with, gets an empty string. So does a session already at the current version.
			if (version < DEFAULT_USER_VERSION)
				return "";

			if (version == currentUserVersion)
				return "";

			StringBuffer buf = null;
			for (Map.Entry<GUID, Versions> entry : versionMap.entrySet())
			{
				int userID;
				// Example: session checked at 6, A stamped 6, B stamped 7, so only B's numeric ID
				// is listed. The order of IDs follows HashMap iteration.
				if (entry.getValue().getUserVersion() > version)
				{
					userID = HDUsersAndGroups.getUserID(entry.getKey());
					if (buf == null)
						buf = new StringBuffer().append(userID);
					else
						buf.append(',').append(userID);
				}
			}
			return buf == null ? "" : buf.toString();
		}
		finally
		{
			readWriteLock.readLock().unlock();
		}
	}

	public String getUserGroupChangesVersion(int[] groups)
	{
		OrSearchExpression orExpression = new OrSearchExpression();
		// One KeyEquals condition per group ID, joined by OR, so an account in any of the groups
		// matches.
		Arrays.stream(groups)
				.forEach(id -> orExpression.add(new SearchCondition("groupid", SearchCondition.SearchTermOperator.KeyEquals, id)));
		SearchResult<GUID> result = UserManager.getInstance()
				.search("", Arrays.asList(new SearchExpression[]{orExpression}), Collections.emptyList(),
						Integer.MAX_VALUE, null);

		List<GUID> accountIDs = result.getEntries().stream().map(SearchResultEntry::getId).collect(Collectors.toList());

		// The user search above runs before the read lock is taken; the lock covers only the map
		// reads.
		try
		{
			readWriteLock.readLock().lock();

			// Stays -1 only when the search finds no accounts. The first account raises it to 0,
			// so accounts without an entry count as order version 0.
			int maxVersion = -1;
			for (GUID accID : accountIDs)
			{
				if (maxVersion == -1)
				{
					maxVersion = 0;
				}

				Versions ver = versionMap.get(accID);
				int orderVer = ver == null ? DEFAULT_ORDER_VERSION : ver.getOrderVersion();
				maxVersion = Math.max(maxVersion, orderVer);
			}
			return String.valueOf(maxVersion);
		}
		finally
		{
			readWriteLock.readLock().unlock();
		}
	}
}
