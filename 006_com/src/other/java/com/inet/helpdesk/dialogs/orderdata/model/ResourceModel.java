package com.inet.helpdesk.dialogs.orderdata.model;

import com.inet.helpdesk.core.model.ImageDisplayables;
import com.inet.helpdesk.core.model.ModelObject;
import com.inet.helpdesk.core.model.Resource;

import java.util.ArrayList;
import java.util.Date;

/**
 * Important model class representing user, group and resource.
 */
public class ResourceModel extends ImageDisplayables implements Resource, ModelObject {
    /** DB Bit set for resources, if content could be deleted */
    public static final int BIT_DELETE_IN_RESOURCE = 1;
    /** DB Bit set for resources, if content could be moved to another resource */
    public static final int BIT_CHANGE_OWNER_IN_RESOURCE = 2;
    /** DB Bit set for resources, if support domain receive net send messages of new incidents */
    public static final int NETSEND_MESSAGES_TO_USER = 1;
    /** DB Bit set for resources, if client domain receive net send messages of new incidents */
    public static final int NETSEND_MESSAGES_TO_COMPUTER = 2;
    /** DB Bit set for resources, if users within resource domain receive systray messages of new incidents */
    public static final int SYSTRAY_MESSAGES = 4;
    /** DB Bit set for resources, if members of resource receive toolkit beep messages of new incidents */
    public static final int TOOLKIT_BEEP_MESSAGES = 8;

    /** Image type, if no image should be displayed */
    public static final int NO_IMAGE = 0;
    /** Image type, if user has full support permission for resource content */
    public static final int FULL_MEMBER_IMAGE = 1;
    /** Image type, if user has read support permission for resource content */
    public static final int READ_ACCESS_IMAGE = 2;
    /** Image type, if user has no support permission for resource content */
    public static final int NO_ACCESS_IMAGE = 3;

    /**
     * The id is final and set only by the constructor, and getKey returns it, so the key of a
     * model never changes after construction.
     */
    private final int resourceId;
    /**
     * Parent and escalation are each kept twice, as an id and as an object reference. The setters
     * for one never update the other, so callers keep both in step.
     */
    private int parentResourceId;
    private int escalationResourceId;

    private int rights;
    /** bitmap to set off which messages should be sent */
    private int messagesToDeliver;

    /**
     * Starts as FULL_MEMBER_IMAGE, so getImageName shows the full member icon until
     * setImageToDisplay picks another type.
     */
    private int imageToDisplay = FULL_MEMBER_IMAGE;
    private boolean deleted;
    private String name;
    private String emailAddress;
    private String resourceMessageText;

    private Date resourceMessageStartTime;
    private Date resourceMessageEndTime;
    private Number hourlyRate;

    private ResourceModel escalationResource;
    private ResourceModel parentResource;
    /**
     * Created on the first child only. While null, getSubResourceCount returns 0 and
     * getSubResourceAt returns null.
     */
    private ArrayList<ResourceModel> subResources;

    /**
     * @param resourceId the id of the resource
     */
    public ResourceModel(int resourceId) {
        this.resourceId = resourceId;
    }

    /**
     * @return the id of the resource
     */
    @Override
    public int getResourceId() {
        return resourceId;
    }

    /**
     * @return the name of the resource
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * Returns the name of the resource
     */
    @Override
    public String toString() {
        // Returns the name unchanged, so this is null until setName is called.
        return name;
    }

    /**
     * @param name Sets the Name of resource
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Return what rights the user has for the resource
     * @return
     */
    @Override
    public int getRights() {
        return rights;
    }

    /**
     * Set the user rights on the corresponding resource
     *
     * @param rights rights of user
     */
    public void setRights(int rights) {
        this.rights = rights;
    }

    public Number getHourlyRate() {
        return hourlyRate;
    }

    public void setHourlyRate(Number hourlyRate) {
        this.hourlyRate = hourlyRate;
    }

    /**
     * @return the id of the parent Resource
     */
    public int getParentResourceId() {
        return parentResourceId;
    }

    /**
     * @param parentResourceId the new id of the parent Resource
     */
    public void setParentResourceId(int parentResourceId) {
        this.parentResourceId = parentResourceId;
    }

    /**
     * @return the parent ResourceModel
     */
    public ResourceModel getParentResource() {
        return parentResource;
    }

    /**
     * @param parent the new parent resource
     */
    public void setParentResource(ResourceModel parent) {
        // Linking a parent also appends this resource to that parent's child list. This is the
        // only path to addSubResource, so child lists are filled from the child side.
        if (parentResource == parent) {
            return;
        }
        if (parentResource != null) {
            parentResource.subResources.remove(this);
        }
        parentResource = parent;
        if (parentResource != null) {
            // The old parent no longer lists this resource, and setting the same parent again
            // changes nothing.
            parentResource.addSubResource(this);
        }
    }

    /**
     * Reached only from setParentResource, which always passes this, so the null check guards
     * later callers only.
     */
    private void addSubResource(ResourceModel child) {
        if (child == null) {
            throw new IllegalArgumentException("null values not supported");
        }
        if (subResources == null) {
            subResources = new ArrayList<>();
        }
        subResources.add(child);
    }

    /**
     * @return the number of sub resources for the resource
     */
    public int getSubResourceCount() {
        if (subResources == null) {
            return 0;
        }
        return subResources.size();
    }

    /**
     * @param index index of sub resource
     * @return the sub resource with a specific index
     */
    public ResourceModel getSubResourceAt(int index) {
        // Negative or too large indexes return null instead of throwing, and so does any index
        // when there are no children.
        if (subResources == null || index < 0 || index >= subResources.size()) {
            return null;
        }
        return subResources.get(index);
    }

    /**
     * Returns the deleted flag of resource. Deleted flag means, the related record should be deleted in database.
     *
     * @return the deleted flag
     */
    @Override
    public boolean isDeleted() {
        return deleted;
    }

    /**
     * Set delete flag to mark deleted records.
     *
     * @param deleted the new deleted value
     */
    @Override
    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * @return the emailAddress
     */
    public String getEmailAddress() {
        return emailAddress;
    }

    /**
     * @param emailAddress the emailAddress to set
     */
    public void setEmailAddresse(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    /**
     * @return the escalationResourceId
     */
    public int getEscalationResourceId() {
        return escalationResourceId;
    }

    /**
     * @param escalationResourceId the escalationResourceId to set
     */
    public void setEscalationResourceId(int escalationResourceId) {
        this.escalationResourceId = escalationResourceId;
    }

    /**
     * @return the escalationResource
     */
    public ResourceModel getEscalationResource() {
        return escalationResource;
    }

    /**
     * @param escalationResource the escalationResource to set
     */
    public void setEscalationResource(ResourceModel escalationResource) {
        this.escalationResource = escalationResource;
    }

    /**
     * @return the resourceMessageText
     */
    public String getResourceMessageText() {
        return resourceMessageText;
    }

    /**
     * @param resourceMessageText the resourceMessageText to set
     */
    public void setResourceMessageText(String resourceMessageText) {
        this.resourceMessageText = resourceMessageText;
    }

    /**
     * @return the resourceMessageStartTime
     */
    public Date getResourceMessageStartTime() {
        return resourceMessageStartTime;
    }

    /**
     * @param resourceMessageStartTime the resourceMessageStartTime to set
     */
    public void setResourceMessageStartTime(Date resourceMessageStartTime) {
        this.resourceMessageStartTime = resourceMessageStartTime;
    }

    /**
     * @return the resourceMessageEndTime
     */
    public Date getResourceMessageEndTime() {
        return resourceMessageEndTime;
    }

    /**
     * @param resourceMessageEndTime the resourceMessageEndTime to set
     */
    public void setResourceMessageEndTime(Date resourceMessageEndTime) {
        this.resourceMessageEndTime = resourceMessageEndTime;
    }

    /**
     * @return the messagesToDeliver bitmap, which messages should delivered
     */
    public int getMessagesToDeliver() {
        return messagesToDeliver;
    }

    /**
     * @param messagesToDeliver the messagesToDeliver bitmap, which messages should delivered
     */
    public void setMessagesToDeliver(int messagesToDeliver) {
        // Combine the message flags with OR, e.g. SYSTRAY_MESSAGES | TOOLKIT_BEEP_MESSAGES gives
        // 12. The BIT_ constants reuse the values 1 and 2, so a value here cannot tell them apart
        // from the net send flags.
        this.messagesToDeliver = messagesToDeliver;
    }

    /**
     * Gets the image of resource
     *
     * @return The image name
     */
    @Override
    public String getImageName() {
        // The deleted flag takes precedence over the image type. A resource marked for deletion
        // shows the delete icon whatever setImageToDisplay chose.
        if (deleted) {
            return "delete_16.gif";
        }
        switch (imageToDisplay) {
            case FULL_MEMBER_IMAGE:
                return "resources_16.gif";
            case READ_ACCESS_IMAGE:
                return "resources_read_16.gif";
            case NO_ACCESS_IMAGE:
                return "resource_forign_16.gif";
            // NO_IMAGE and any unknown type give an empty name, so no icon is shown.
            default:
                return "";
        }

    }

    /**
     * Set image which should be displayed.
     *
     * @param imageToDisplay the new image type
     */
    public void setImageToDisplay(int imageToDisplay) {
        this.imageToDisplay = imageToDisplay;
    }

    /**
     * @return The resources id
     */
    @Override
    public int getKey() {
        // The ModelObject key is the resource id, so two models with the same id have the same
        // key.
        return getResourceId();
    }

}
