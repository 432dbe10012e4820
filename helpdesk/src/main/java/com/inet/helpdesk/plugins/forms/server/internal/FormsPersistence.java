/*
 * Keeps help-desk forms and their folder tree in a persistence store and mirrors both in memory.
 * Construction loads every form record into a map keyed by id and rebuilds the folder tree from
 * per-folder records, creating a root shared with the all-users group when none is stored. Form
 * writes stage new icon and image bytes in memory, snapshot the entries they may touch, then write
 * assets, prune stale images and write the form record last, restoring the snapshot on failure.
 * Folder operations change the in-memory tree first and then write or delete the matching folder
 * records.
 */
package com.inet.helpdesk.plugins.forms.server.internal;

import com.inet.error.PersistenceException;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.plugins.forms.server.api.model.FormDir;
import com.inet.helpdesk.plugins.forms.server.api.model.FormField;
import com.inet.helpdesk.plugins.forms.server.api.model.HDForm;
import com.inet.helpdesk.plugins.forms.server.api.model.IconProvider;
import com.inet.helpdesk.plugins.forms.server.internal.persistence.PersistedFolder;
import com.inet.helpdesk.plugins.forms.server.internal.persistence.PersistedForm;
import com.inet.helpdesk.plugins.forms.server.internal.persistence.PersistenceIconProvider;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.util.IOFunctions;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.remote.gui.angular.usersorgroupsselection.UsersOrGroupsSelection;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.Type;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/**
 * Provides the persistence for the forms storage 
 */
public class FormsPersistence {

	/**
	 * the root of the folder tree.  
	 */
	private MutableFolder rootFolder;

	/**
	 * Cache of loaded forms keyed by form id; every read method answers from here rather than from
	 * the store, and updateForm and deleteForm keep it in step with the persisted records.
	 */
	private Map<GUID, PersistedForm> formulars;

	private Persistence persistence = Persistence.getRecoveryEnabledInstance();

	/**
	 * Holds one "<id>.json" record per form plus that form's icon entry and its "<id>_image_<field
	 * key>.<extension>" image entries, all side by side.
	 */
	private PersistenceEntry persistence_forms = persistence.resolve("forms/forms");

	/**
	 * Holds one "<id>.json" record per folder; each record names its parent, and the one without a
	 * parent is the root.
	 */
	private PersistenceEntry persistence_folders = persistence.resolve("forms/folders");

	/**
	 * Create the persistence
	 */
	public FormsPersistence() {
		// Loading happens here, so a new instance already reflects the store and may write a fresh
		// root folder record.
		init();
	}

	/**
	 * Load all forms and folders from the persistence into a cache.
	 */
	void init() {

		// Filled in a local map and assigned to the field only at the end, so the previous cache
		// stays in place while entries are still being read.
		ConcurrentHashMap<GUID, PersistedForm> formulars = new ConcurrentHashMap<>();
		persistence_forms.getChildren().forEach(formEntry -> {

			if (!formEntry.getName().endsWith(".json")) {
				return;
			}
			GUID id = null;
			try {
				// Strips the five characters of ".json" to get the id; a name that does not parse
				// as a GUID leaves id null and the entry is skipped silently.
				id = GUID.valueOf(formEntry.getName().substring(0, formEntry.getName().length() - 5));
			} catch (IllegalArgumentException ex) {
			}
			if (id != null) {
				try (InputStream in = formEntry.getInputStream()) {
					PersistedForm form = new Json().fromJson(in, PersistedForm.class);
					formulars.put(id, form);
					// Each field that declares an image extension gets its image provider
					// reattached from the stored image entry, or null if that entry is gone.
					form.getSections().forEach(s -> s.getFields().forEach(f -> {
						restoreImageFromPersistence(form.getId(), f);
					}));
				} catch (JsonException ex) {
					HDLogger.warn("Form " + id + " is corrupted and is discarded"); //$NON-NLS-1$
					HDLogger.warn(ex);
					try {
						// A record that fails to parse is removed from the store, so it is logged
						// once and not reported again on the next load.
						formEntry.deleteValue();
					} catch (Exception ex2) {
						HDLogger.error(ex2);
					}
				} catch (IOException e) {
					HDLogger.error("Form " + id + " cannot be read");
					HDLogger.error(e);
				}
			}
		});

		// Folder records can arrive in any order, so a child whose parent is not loaded yet waits
		// in parentToChildMap until that parent turns up.
		rootFolder = null;
		Map<GUID, MutableFolder> folders = new HashMap<>();
		Map<GUID, List<MutableFolder>> parentToChildMap = new HashMap<>();

		persistence_folders.getChildren().forEach(folderEntry -> {

			if (!folderEntry.getName().endsWith(".json")) {
				return;
			}
			GUID id = null;
			try {
				id = GUID.valueOf(folderEntry.getName().substring(0, folderEntry.getName().length() - 5));
			} catch (IllegalArgumentException ex) {
			}
			if (id != null) {
				try (InputStream in = folderEntry.getInputStream()) {
					PersistedFolder folder = new Json().fromJson(in, PersistedFolder.class);
					MutableFolder mutableFolder = new MutableFolder(id, folder.getName());
					mutableFolder.setSharings(folder.getSharings());
					if (folder.getParent() != null) {
						GUID parentID = folder.getParent();
						MutableFolder parentFolder = folders.get(parentID);
						if (parentFolder != null) {
							parentFolder.getChildren().add(mutableFolder);
							mutableFolder.setParent(parentFolder);
						} else {
							List<MutableFolder> children = parentToChildMap.computeIfAbsent(parentID,
									k -> new ArrayList<>());
							children.add(mutableFolder);
						}
					} else {
						// A parentless record becomes the root; if several exist, the last one
						// read wins.
						rootFolder = mutableFolder;
					}
					folders.put(id, mutableFolder);

					// Attaches any children that were read before this folder and were waiting for
					// it.
					List<MutableFolder> list = parentToChildMap.get(id);
					if (list != null) {
						list.forEach(sub -> {
							mutableFolder.getChildren().add(sub);
							sub.setParent(mutableFolder);
						});
					}
				} catch (JsonException ex) {
					HDLogger.error("Folder " + id + " is corrupted and is discarded");
					HDLogger.error(ex);
					try {
						folderEntry.deleteValue();
					} catch (Exception ex2) {
						HDLogger.error(ex2);
					}
				} catch (IOException e) {
					HDLogger.error("Folder " + id + " cannot be read");
					HDLogger.error(e);
				}
			}
		});

		// With no stored root, a new one is created with an empty name, shared with the all-users
		// group and saved, so later loads find it.
		if (rootFolder == null) {
			rootFolder = new MutableFolder(GUID.generateNew(), ""); //$NON-NLS-1$
			rootFolder.setSharings(
					List.of(new UsersOrGroupsSelection.SelectedMember(Type.group, UsersAndGroups.GROUPID_ALLUSERS)));
			saveFolderInDB(rootFolder);
		}

		this.formulars = formulars;
	}

	/**
	 * Add a new form to persistence 
	 * 
	 * @param form the form to persist
	 */
	public void addForm(HDForm form) {
		// Adding and updating share one path; updateForm treats an id absent from the cache as a
		// new form.
		updateForm(form);
	}

	/**
	 * Get a form 
	 * 
	 * @param formID the id of the form 
	 * @return the Form, or null
	 */
	public @Nullable HDForm getForm(GUID formID) {
		PersistedForm form = formulars.get(formID);
		if (form == null) {
			return null;
		}

		IconProvider icon = null;
		if (form.getIconName() != null) {
			// The icon entry sits in the forms area under the stored icon name; a name whose entry
			// no longer exists yields a form with a null icon.
			PersistenceEntry entry = persistence_forms.resolve(form.getIconName());
			if (entry.exists()) {
				icon = new PersistenceIconProvider(entry, () -> {
					return form.getIconName();
				});
			}
		}

		// The sections are handed over as held by the cache, with their fields' image providers
		// already attached at load or update time.
		return new HDForm(form.getName(), //
				formID, //
				form.getParentFolderId(), //
				form.getTitle(), //
				form.getSections(), //
				form.isActivated(), //
				icon, //
				form.getSubmitType(), //
				form.isShowOnStartPage(), //
				form.getStartPageLinkName(), //
				form.getStartPageLinkDescription(), //
				form.isUseFormLogo(), //
				form.getSubmitButtonLabel(), //
				form.getMaxAttachmentSizeMb(), //
				form.getLinkPresetFieldKeys()); //
	}

	/**
	 * Update a form
	 * <p>
	 * Every new icon and image is read from its provider into memory before any persisted file
	 * is deleted or overwritten, and the form record is written last. If reading fails the
	 * previously persisted image and icon files are left untouched. If a later step fails, all
	 * affected assets and the form record are restored to their previous state.
	 * 
	 * @param formular the new form 
	 */
	public void updateForm(HDForm formular) {

		// Converted up front so the icon name and image entry names used below come from the same
		// persisted form that is finally written.
		PersistedForm newPersistedForm = new PersistedForm(formular);
		// Stage every referenced asset into memory before anything in the persistence is touched.
		Map<String, byte[]> stagedAssets = stageAssets(formular);

		PersistedForm oldForm = formulars.get(formular.getId());
		// Taken before any write, so a failure in any later step can bring every affected entry
		// back to its prior bytes or absence.
		Map<String, byte[]> previousState = snapshotFormState(formular, newPersistedForm, oldForm);

		try {
			if (oldForm != null) {
				// An icon stored under a different name is deleted; a same-named icon is left and
				// overwritten below if a new one is supplied.
				if (oldForm.getIconName() != null && !oldForm.getIconName().equals(newPersistedForm.getIconName())) {
					PersistenceEntry resolve = persistence_forms.resolve(oldForm.getIconName());
					resolve.deleteValue();
				}
			}

			// don't store PersistenceIconProvider again
			if (formular.getIcon() != null && !(formular.getIcon() instanceof PersistenceIconProvider)) {
				String iconName = newPersistedForm.getIconName();
				PersistenceEntry iconEntry = persistence_forms.resolve(iconName);
				try (OutputStream out = iconEntry.getOutputStream();
						InputStream in = new ByteArrayInputStream(stagedAssets.get(iconName))) {
					IOFunctions.copyData(in, out);
				} catch (IOException e) {
					throw new PersistenceException(e);
				}
			}

			Set<String> knownImages = new HashSet<>();
			// Runs inside lambdas, so failures are raised as PersistenceException, which must be
			// unchecked here and is caught by the RuntimeException handler below.
			newPersistedForm.getSections().forEach(s -> s.getFields().forEach(f -> {
				String imageextension = f.getValues().get("imageextension");
				if (imageextension != null && f.getImage() != null) {
					// Every image that the new form still references is recorded, stored or not,
					// so the pruning loop below keeps it.
					String imagename = getImageFileName(formular.getId(), f, imageextension);
					knownImages.add(imagename);
					// don't store PersistenceIconProvider again
					if (!(f.getImage() instanceof PersistenceIconProvider)) {
						PersistenceEntry imageEntry = persistence_forms.resolve(imagename);
						try (OutputStream imageOut = imageEntry.getOutputStream();
								InputStream imageIn = new ByteArrayInputStream(stagedAssets.get(imagename))) {
							IOFunctions.copyData(imageIn, imageOut);
						} catch (IOException imageException) {
							throw new PersistenceException(imageException);
						}
						// Swaps the field's provider to one reading the freshly stored entry, so
						// the cached form no longer depends on the caller's provider.
						restoreImageFromPersistence(newPersistedForm.getId(), f);
					}
				}

			}));

			// Example: a form that earlier had images for keys "a" and "b" and now only for "a"
			// loses its "<id>_image_b.<ext>" entry here.
			for (PersistenceEntry imageEntry : persistence_forms.search(formular.getId().toString() + "_image_*")) {
				if (!knownImages.contains(imageEntry.getName())) {
					imageEntry.deleteValue();
				}
			}

			// Written last, after all assets are stored.
			PersistenceEntry entry = persistence_forms.resolve(newPersistedForm.getId().toString() + ".json");
			try (OutputStream out = entry.getOutputStream()) {
				new Json().toJson(newPersistedForm, out);
			} catch (IOException e) {
				throw new PersistenceException(e);
			}

			// The cache changes only after the record is written, so a failure leaves the old
			// cached form in place.
			formulars.put(formular.getId(), newPersistedForm);
		} catch (RuntimeException failure) {
			// Any failure, including one from deleting or pruning, puts back the snapshot before
			// the exception is passed on unchanged.
			restoreFormState(previousState, formular.getId(), oldForm);
			throw failure;
		}
	}

	/**
	 * Collects every entry name that the update may delete or write: the form record, the old and
	 * new icon names, the images already stored and those the new form references. Entries that
	 * exist map to their bytes and missing ones map to null, so restoring knows to delete them.
	 */
	private Map<String, byte[]> snapshotFormState(HDForm formular, PersistedForm replacement,
			@Nullable PersistedForm oldForm) {
		Set<String> names = new HashSet<>();
		names.add(formular.getId().toString() + ".json");
		if (oldForm != null && oldForm.getIconName() != null) {
			names.add(oldForm.getIconName());
		}
		if (replacement.getIconName() != null) {
			names.add(replacement.getIconName());
		}
		for (PersistenceEntry image : persistence_forms.search(formular.getId().toString() + "_image_*")) {
			names.add(image.getName());
		}
		replacement.getSections().forEach(section -> section.getFields().forEach(field -> {
			String extension = field.getValues().get("imageextension");
			if (extension != null) {
				names.add(getImageFileName(formular.getId(), field, extension));
			}
		}));

		Map<String, byte[]> snapshot = new HashMap<>();
		for (String name : names) {
			PersistenceEntry entry = persistence_forms.resolve(name);
			if (entry.exists()) {
				snapshot.put(name, readPersistenceEntry(entry));
			} else {
				snapshot.put(name, null);
			}
		}
		return snapshot;
	}

	/**
	 * Writes back each snapshotted value, and deletes any listed entry whose snapshot value is
	 * null or that was not snapshotted, such as an image stored during the failed update. Errors
	 * during restoring are ignored so that one failed entry does not stop the rest and the
	 * original failure is still the one thrown.
	 */
	private void restoreFormState(Map<String, byte[]> snapshot, GUID formId, @Nullable PersistedForm oldForm) {
		Set<String> names = new HashSet<>(snapshot.keySet());
		names.add(formId.toString() + ".json");
		if (oldForm != null && oldForm.getIconName() != null) {
			names.add(oldForm.getIconName());
		}
		for (PersistenceEntry image : persistence_forms.search(formId.toString() + "_image_*")) {
			names.add(image.getName());
		}

		for (String name : names) {
			PersistenceEntry entry = persistence_forms.resolve(name);
			byte[] previousValue = snapshot.get(name);
			if (previousValue == null) {
				try {
					if (entry.exists()) {
						entry.deleteValue();
					}
				} catch (RuntimeException ignored) {
				}
				continue;
			}
			try (OutputStream out = entry.getOutputStream(); InputStream in = new ByteArrayInputStream(previousValue)) {
				IOFunctions.copyData(in, out);
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * Reads the whole entry into memory; read errors surface as PersistenceException.
	 */
	private static byte[] readPersistenceEntry(PersistenceEntry entry) {
		try (InputStream in = entry.getInputStream(); java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream()) {
			IOFunctions.copyData(in, out);
			return out.toByteArray();
		} catch (IOException exception) {
			throw new PersistenceException(exception);
		}
	}

	/**
	 * Reads every new icon and image of the form from its provider into memory, keyed by the
	 * persistence entry name. Providers that are already persisted are skipped. Nothing in the
	 * persistence is deleted or written here.
	 */
	private static Map<String, byte[]> stageAssets(HDForm formular) {
		PersistedForm persisted = new PersistedForm(formular);
		Map<String, byte[]> result = new HashMap<>();
		if (formular.getIcon() != null && !(formular.getIcon() instanceof PersistenceIconProvider)) {
			result.put(persisted.getIconName(), readAsset(formular.getIcon()));
		}
		persisted.getSections().forEach(section -> section.getFields().forEach(field -> {
			String extension = field.getValues().get("imageextension");
			if (extension != null && field.getImage() != null && !(field.getImage() instanceof PersistenceIconProvider)) {
				result.put(getImageFileName(formular.getId(), field, extension), readAsset(field.getImage()));
			}
		}));
		return result;
	}

	/**
	 * Reading fails here, before any entry is changed, so a broken provider leaves the store as it
	 * was.
	 */
	private static byte[] readAsset(IconProvider provider) {
		try (InputStream in = provider.openStream(); java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream()) {
			IOFunctions.copyData(in, out);
			return out.toByteArray();
		} catch (IOException exception) {
			throw new PersistenceException(exception);
		}
	}

	/**
	 * Example: form id G, field key "logo", extension "png" gives "G_image_logo.png", which the
	 * pattern "G_image_*" used elsewhere also matches.
	 */
	public static String getImageFileName(GUID formId, FormField f, String imageextension) {
		return formId.toString() + "_image_" + f.getKey() + "." + imageextension;
	}

	/**
	 * Fields without an image extension are left as they are; for the others the provider becomes
	 * the stored entry, or null when it does not exist.
	 */
	private void restoreImageFromPersistence(GUID formId, FormField field) {
		String ext = field.getValues().get("imageextension");
		if (ext != null) {
			IconProvider icon = null;
			String imagename = getImageFileName(formId, field, ext);
			PersistenceEntry entry = persistence_forms.resolve(imagename);
			if (entry.exists()) {
				icon = new PersistenceIconProvider(entry, () -> {
					return imagename;
				});
			}
			field.restoreIcon(icon);
		}
	}

	/**
	 * Delete a form
	 * 
	 * @param formID the id of the form
	 */
	public void deleteForm(GUID formID) {
		// Store entries are removed before the cache entry, and the icon lookup inside needs the
		// cached form, so this order is required.
		deleteFormFromDB(formID);
		formulars.remove(formID);
	}

	private void deleteFormFromDB(GUID formID) {
		PersistedForm oldForm = formulars.get(formID);
		if (oldForm != null) {
			if (oldForm.getIconName() != null) {
				PersistenceEntry resolve = persistence_forms.resolve(oldForm.getIconName());
				resolve.deleteValue();
			}
		}
		// Images are found by the id-based name pattern, so they are removed even when the cached
		// form is unknown.
		for (PersistenceEntry imageEntry : persistence_forms.search(formID.toString() + "_image_*")) {
			imageEntry.deleteValue();
		}
		PersistenceEntry entry = persistence_forms.resolve(formID.toString() + ".json");
		entry.deleteValue();
	}

	/**
	 * Get the root folder
	 * 
	 * @return the root folder
	 */
	public FormDir getRootFolder() {
		// Each call returns a fresh immutable copy; changes go through the folder methods, not
		// through the returned object.
		return rootFolder.toImmutable();
	}

	/**
	 * Get a folders or return null
	 * 
	 * @param folderID the folders id
	 * @return the folder or null
	 */
	public FormDir getFolder(GUID folderID) {
		// Searches the whole tree from the root; an unknown id returns null instead of throwing.
		MutableFolder folder = rootFolder.find(folderID);
		if (folder != null) {
			return folder.toImmutable();
		}
		return null;
	}

	/**
	 * Create a sub folder
	 * 
	 * @param dir the sub folder to create
	 * @return the id
	 */
	public GUID createFolder(FormDir dir) {
		// The parent must already be in the tree; the id in the given folder is ignored and a new
		// one is generated.
		MutableFolder parentFolder = rootFolder.find(dir.getParentId());
		if (parentFolder == null) {
			throw new IllegalArgumentException("Parent folder does not exist: " + dir.getParentId());
		}

		MutableFolder mutableFolder = new MutableFolder(GUID.generateNew(), dir.getName());
		mutableFolder.setParent(parentFolder);
		mutableFolder.setSharings(dir.getSharings());

		parentFolder.getChildren().add(mutableFolder);
		saveFolderInDB(mutableFolder);
		return mutableFolder.getId();
	}

	private void saveFolderInDB(MutableFolder mutableFolder) {
		PersistenceEntry resolve = persistence_folders.resolve(mutableFolder.getId().toString() + ".json");
		try (OutputStream out = resolve.getOutputStream()) {
			new Json().toJson(new PersistedFolder(mutableFolder), out);
		} catch (IOException e) {
			throw new PersistenceException(e);
		}
	}

	/**
	 * Update a sub folder
	 * 
	 * @param folderId  the folder to update
	 * @param newParent the new parent that can be the same
	 * @param newName   the new name
	 * @param sharings  the sharing options
	 */
	public void updateFolder(GUID folderId, GUID newParent, String newName, List<UsersOrGroupsSelection.SelectedMember> sharings) {
		MutableFolder folder = rootFolder.find(folderId);
		if (folder == null) {
			throw new IllegalArgumentException("Folder does not exist: " + folderId);
		}

		// The root keeps its name and position; for it only the sharings are replaced and saved.
		if (folder != rootFolder) {

			if (!Objects.equals(folder.getParent().getId(), newParent)) {
				MutableFolder newParentfolder = rootFolder.find(newParent);
				if (newParentfolder == null) {
					throw new IllegalArgumentException("New parent not exist: " + newParent);
				}
				// Refuses a new parent found by the folder's own find, so the folder cannot be
				// moved below itself.
				if (folder.find(newParent) != null) {
					throw new IllegalArgumentException("New parent is inside the folder: " + newParent);
				}

				// Detach, attach and set parent, in that order, so the folder is never listed
				// under two parents at once.
				folder.getParent().getChildren().remove(folder);
				newParentfolder.getChildren().add(folder);
				folder.setParent(newParentfolder);
			}
			folder.setName(newName);
		}
		folder.setSharings(sharings);
		// Only the changed folder's record is written; its children name it by id and need no
		// update after a move.
		saveFolderInDB(folder);
	}

	/**
	 * Delete a sub folder in any depth.
	 * 
	 * @param folderID the folder to delete. It and its subtree will be removed
	 */
	public void deleteFolder(GUID folderID) {
		MutableFolder folder = rootFolder.find(folderID);
		if (folder == null) {
			throw new IllegalArgumentException("Folder does not exist: " + folderID);
		}

		// Only the root has no parent, so this refuses to delete the root.
		if (folder.getParent() == null) {
			throw new IllegalArgumentException("Cannot delete the root: " + folderID);
		}

		// The subtree is detached from the tree first, then its records are deleted children
		// before parents.
		folder.getParent().getChildren().remove(folder);
		deleteFolderRecursive(folder);
	}

	private void deleteFolderRecursive(MutableFolder folder) {
		for (MutableFolder child : folder.getChildren()) {
			deleteFolderRecursive(child);
		}
		PersistenceEntry resolve = persistence_folders.resolve(folder.getId().toString() + ".json");
		resolve.deleteValue();
	}

	/**
	 * Search for forms in a folder.
	 * 
	 * @param folderID the folders id
	 * @return all forms in the folder
	 */
	public List<HDForm> getFormsInFolder(GUID folderID) {
		// Matches by the form's stored parent folder id only, not by subfolders, and builds each
		// result through getForm so icons are attached.
		return formulars.values().stream().filter(f -> f.getParentFolderId().equals(folderID)).map(pf -> getForm(pf.getId())).toList();
	}

	/**
	 * Get all forms form all folders
	 * 
	 * @return all forms
	 */
	public List<HDForm> getAllForms() {
		// Covers every cached form across all folders, in the map's iteration order.
		return formulars.values().stream().map(pf -> getForm(pf.getId())).toList();
	}

}
