/*
 * Wraps one stored classification as an editable object for the settings API. `list` and `resolve`
 * build instances from stored records through the private record constructor, which marks them as
 * existing. `create` builds an unsaved instance instead. `commit` validates the edited fields,
 * then either adds or updates the record and keeps the resulting id. `delete` never removes
 * anything: it rewrites the stored record with its deleted flag set. Each public entry point
 * checks the ticket-value permission before touching data.
 */
package com.inet.helpdesk.webapi.settings;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.ticketmanager.fields.classification.ClassificationManager;
import com.inet.helpdesk.core.ticketmanager.fields.classification.ClassificationVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.plugin.webapi.api.ApiException;
import com.inet.plugin.webapi.api.annotation.ApiEndpoint;
import com.inet.plugin.webapi.api.annotation.Commit;
import com.inet.plugin.webapi.api.annotation.Create;
import com.inet.plugin.webapi.api.annotation.Delete;
import com.inet.plugin.webapi.api.annotation.Get;
import com.inet.plugin.webapi.api.annotation.Resolve;
import com.inet.plugin.webapi.api.annotation.Set;

import java.util.Comparator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Filterable API for classification settings.
 */
@ApiEndpoint(path = "/helpdesk/classifications")
@InternalApi
public final class ClassificationEndpoint {

    /**
     * Holds -1 for an instance from `create` until `commit` copies the id back from the saved
     * value object.
     */
    @Get
    private int id;

    @Get
    @Set
    private String name;

    @Get
    @Set
    @Nullable
    private String info;

    @Get
    @Set
    @Nullable
    private String icon;

    /**
     * Inverse of the record's deleted flag, both when read in the constructor and when written
     * back in `commit`.
     */
    @Get
    @Set
    private boolean active;

    /**
     * Chooses update over add in `commit`. It is true for instances built from stored records and
     * after any successful commit, and false only for instances from `create`.
     */
    private boolean existing;

    private ClassificationEndpoint(@Nonnull ClassificationVO classification) {
        id = classification.getId();
        name = classification.getDisplayValue();
        info = classification.getInfo();
        icon = classification.getImageName();
        active = !classification.isDeleted();
        existing = true;
    }

    /**
     * `info` and `icon` stay null here, and the name is empty, so `commit` rejects the instance
     * until a name is set.
     */
    private ClassificationEndpoint() {
        id = -1;
        name = "";
        active = true;
    }

    /**
     * Lists classifications. By default inactive classifications are hidden; a non-empty query is matched against
     * the displayed name.
     *
     * @param includeInactive true to include inactive classifications
     * @param query an optional case-insensitive name fragment
     * @return matching classifications sorted by name
     */
    @Get
    public static @Nonnull List<ClassificationEndpoint> list(@Nullable Boolean includeInactive,
                                                             @Nullable String query) {
        HelpDeskSettingsEndpointSupport.requireTicketValues();
        ClassificationManager manager = ClassificationManager.getInstance();
        // A classification counts as active when it is not deleted, and the query is matched
        // against its display value. Results are sorted by display value ignoring case, then each
        // record is wrapped by the record constructor.
        return HelpDeskSettingsEndpointSupport.list(manager.getAll(false), includeInactive, query,
                classification -> !classification.isDeleted(),
                ClassificationVO::getDisplayValue,
                Comparator.comparing(ClassificationVO::getDisplayValue, String.CASE_INSENSITIVE_ORDER),
                ClassificationEndpoint::new);
    }

    @Create
    public static @Nonnull ClassificationEndpoint create() {
        HelpDeskSettingsEndpointSupport.requireTicketValues();
        return new ClassificationEndpoint();
    }

    @Resolve
    public static @Nullable ClassificationEndpoint resolve(int classificationId) {
        HelpDeskSettingsEndpointSupport.requireTicketValues();
        ClassificationVO classification = ClassificationManager.getInstance().get(classificationId);
        return classification == null ? null : new ClassificationEndpoint(classification);
    }

    @Commit
    public void commit() {
        HelpDeskSettingsEndpointSupport.requireTicketValues();
        ClassificationManager manager = ClassificationManager.getInstance();
        // The trimmed name is written back into the field, so the committed name has no
        // surrounding blanks; more than 50 characters is rejected.
        name = HelpDeskSettingsEndpointSupport.validateName(name, 50, "classification");
        // The record carrying this instance's own id is skipped, so renaming "Hardware" to
        // "HARDWARE" passes while taking another record's name fails.
        HelpDeskSettingsEndpointSupport.validateUniqueName(manager.getAll(false), id, name, ClassificationVO::getId,
                ClassificationVO::getDisplayValue, "classification");
        // An instance loaded earlier must still be found; otherwise a not-found error is raised
        // rather than calling update on a missing record.
        ClassificationVO existingClassification = existing ? manager.get(id) : null;
        if (existing && existingClassification == null) {
            throw ApiException.notFound("classification_not_found", "The classification no longer exists.");
        }
        // Only deactivation is refused for the classification whose id equals the default value of
        // the classification ticket field; editing its other fields is still allowed.
        if (!active
                && Tickets.FIELD_CLASSIFICATION_ID.getDefaultValue().intValue() == id) {
            throw ApiException.conflict("classification_default",
                    "The default classification cannot be deactivated.");
        }

        // The deleted flag is passed as `!active`; a new instance still carries id -1 at this
        // point.
        ClassificationVO updated = new ClassificationVO(id, name, info, icon, !active);
        HelpDeskSettingsEndpointSupport.persist(() -> {
            if (existing) {
                manager.update(updated);
            } else {
                manager.add(updated);
            }
        }, "classification");
        // The id is read back from the value object after persisting. `existing` is then set so
        // that a second commit updates instead of adding again.
        id = updated.getId();
        existing = true;
    }

    @Delete
    public void delete() {
        HelpDeskSettingsEndpointSupport.requireTicketValues();
        ClassificationManager manager = ClassificationManager.getInstance();
        // The stored record is reloaded and copied with only the deleted flag changed, so any
        // unsaved edits to this instance's fields are not written.
        ClassificationVO classification = manager.get(id);
        if (classification == null) {
            throw ApiException.notFound("classification_not_found", "The classification no longer exists.");
        }
        // The default classification cannot be deleted either, and the same conflict code is used
        // as in `commit`.
        if (Tickets.FIELD_CLASSIFICATION_ID.getDefaultValue().intValue() == id) {
            throw ApiException.conflict("classification_default",
                    "The default classification cannot be deactivated.");
        }
        HelpDeskSettingsEndpointSupport.persist(() -> manager.update(new ClassificationVO(id,
                classification.getDisplayValue(), classification.getInfo(), classification.getImageName(), true)),
                "classification");
    }

}
