/*
 * Presents a ticket held in a TicketValues object, together with its open dialog, through the
 * TicketViewModel interface. Status, resource, priority, classification and category are looked up
 * in the data cache by the ticket's current ids. Field values are read and written on the dialog's
 * DbFieldValues, found by custom id, with DataObject entries turned into plain keys and back.
 * Editability and toolbar-button flags gathered from callers stay in two maps until reset, which
 * can also switch the wrapped ticket so the adapter is reused.
 */
package com.inet.helpdesk.dialogs.orderdata.processing;

import com.inet.helpdesk.core.model.CategoryModel;
import com.inet.helpdesk.core.model.Classification;
import com.inet.helpdesk.core.model.Priority;
import com.inet.helpdesk.core.model.StatusModel;
import com.inet.helpdesk.core.model.TicketData;
import com.inet.helpdesk.core.model.TicketViewModel;
import com.inet.helpdesk.core.model.User;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.dialogs.Auftragsbearbeitung;
import com.inet.helpdesk.dialogs.orderdata.TicketDialog;
import com.inet.helpdesk.dialogs.orderdata.TicketStateData;
import com.inet.helpdesk.dialogs.orderdata.TicketValues;
import com.inet.helpdesk.dialogs.orderdata.model.ItilTicketDataModel;
import com.inet.helpdesk.dialogs.orderdata.model.ResourceModel;
import com.inet.helpdesk.plugin.process.model.ActionVO;

import java.awt.Window;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

/**
 * Adapter from {@link TicketViewModel} to {@link TicketValues} stored in {@link Auftragsbearbeitung}.
 *
 */
public class TicketProcessingAdapter implements TicketViewModel {

  private TicketValues ticket;

  private CachedDataDisposer cache;

  /**
   * Per-field editability collected through setEditable; a field once marked false stays false
   * until reset clears the map.
   */
  private final Map<String, Boolean> editableInfo = new HashMap<>();

  private final Map<String, Boolean> toolbarButtonEnableInfo = new HashMap<>();

  /**
   * Creates the wrapper of a ticket values object.
   *
   * @param ticket the wrapped ticket values
   * @param cache the cache data disposer
   */
  public TicketProcessingAdapter(TicketValues ticket, CachedDataDisposer cache) {
    this.ticket = ticket;
    this.cache = cache;
  }

  @Override
  public Integer getTicketId() {
    return ticket.getTicketId();
  }

  @Override
  public TicketData getData() {
    return ticket.getTicketSpecificData();
  }

  @Override
  public StatusModel getStatus() {
    return cache.getStatus(ticket.getCurrentStatus());
  }

  @Override
  public ResourceModel getResource() {
    // The cache result is cast to ResourceModel, so a resource of any other type makes this throw
    // a ClassCastException.
    return (ResourceModel) cache.getResource(ticket.getCurrentResourceId());
  }

  @Override
  public Priority getPriority() {
    return cache.getPriority(ticket.getCurrentPriority());
  }

  @Override
  public User getTicketOwner() {
    return ticket.getTicketOwner();
  }

  @Override
  public ItilTicketDataModel getItilData() {
    // A fresh model is built on every call, so changes made to the returned object do not reach
    // the ticket.
    ItilTicketDataModel itilData = new ItilTicketDataModel();
    itilData.setItilType(ticket.getItilType());
    itilData.setLinkCount(ticket.getNumberOfItilRelations());
    itilData.setAccessibleLinkCount(ticket.getNumberOfAccessibleItilRelations());
    return itilData;
  }

  /**
   * Gives the tickets values.
   *
   * @return values of ticket
   */
  public TicketValues getTicketValues() {
    return ticket;
  }

  @Override
  public TicketStateData getTicketAccessState() {
    return ticket.getTicketStateData();
  }

  @Override
  public void setEditable(String key, boolean editable) {
    Boolean orig = editableInfo.get(key);
    // Only the first value for a key, or a change from editable to not editable, is stored:
    // setEditable(k, false) followed by setEditable(k, true) leaves false, so any single caller
    // can lock a field.
    if (orig == null || (orig && !editable)) {
      editableInfo.put(key, editable);
    }
  }

  @Override
  public Map<String, Boolean> getFieldEditabilityInfo() {
    return editableInfo;
  }

  @Override
  public boolean isChanged(String key) {
    // A custom id that the dialog does not define counts as unchanged.
    DbFieldValues fieldToReset = ticket.getTicketDialog().getFieldByCustomId(key);
    if (fieldToReset != null) {
      return fieldToReset.isValueChanged();
    }
    return false;
  }

  @Override
  public void resetToOriginalValue(String key) {
    DbFieldValues fieldToReset = ticket.getTicketDialog().getFieldByCustomId(key);
    if (fieldToReset != null) {
      fieldToReset.resetChanges();
    }
  }

  @Override
  public Object getCurrentValue(String key) {
    DbFieldValues fieldToReset = ticket.getTicketDialog().getFieldByCustomId(key);
    if (fieldToReset != null) {
      Object result = fieldToReset.getInternValue();
      // A DataObject is reduced to its key: key 0 gives null, key -333 gives its value string
      // instead of a number, and any other key gives that key as an Integer, e.g. key 17 yields
      // 17; values of other types are returned unchanged.
      if (result instanceof DataObject) { // to get Dataprovider check
        int keyInt = ((DataObject) result).getKeyValue();
        if (keyInt == 0) {
          return null;
        } else if (keyInt == -333) {
          return ((DataObject) result).getValueString();
        } else {
          result = keyInt;
        }
      }
      return result;
    }
    return null;
  }

  @Override
  public void setCurrentValue(String key, Object value) {
    DbFieldValues fieldToReset = ticket.getTicketDialog().getFieldByCustomId(key);
    if (fieldToReset != null) {
      // A number is taken as a key and turned into the matching DataObject by the field's data
      // provider, the reverse of getCurrentValue; any other value is stored as given.
      if (value instanceof Number) {
        value = fieldToReset.getDataProvider().getDataObject(((Number) value).intValue());
      }
      fieldToReset.setInternValue(value, true);
      fieldToReset.setDataChanged(true);
    }
  }

  @Override
  public Classification getClassification() {
    return cache.getClassification(ticket.getCurrentClassification());
  }

  @Override
  public void setToolbarButtonEnabled(String key, boolean enable) {
    toolbarButtonEnableInfo.put(key, enable);
  }

  @Override
  public Map<String, Boolean> getToolbarButtonEnabledInfos() {
    return toolbarButtonEnableInfo;
  }

  @Override
  public Object getOriginalValue(String key) {
    DbFieldValues fieldToReset = ticket.getTicketDialog().getFieldByCustomId(key);
    if (fieldToReset != null) {
      Object result = fieldToReset.getInitialValue();
      if (result instanceof DataObject) { // to get Dataprovider check
        int keyInt = ((DataObject) result).getKeyValue();
        if (keyInt == 0) {
          return null;
        } else if (keyInt == -333) {
          return ((DataObject) result).getValueString();
        } else {
          result = keyInt;
        }
      }
      return result;
    }
    return null;
  }

  @Override
  public void setFieldComponentState(String key, int componentState) {
    DbFieldValues fieldToReset = ticket.getTicketDialog().getFieldByCustomId(key);
    if (fieldToReset != null) {
      // Bits 2 and 3 (mask 0xc) of the current state are kept, and the new state is added to them
      // only when it has neither bit set: current 13 and new 2 give 12 + 2 = 14, while a new state
      // of 4 is ignored and the field keeps 13.
      int stateVisible = fieldToReset.getComponentState() & 0xc;
      if ((componentState & 0xc) == 0) {
        stateVisible += componentState;
        fieldToReset.setComponentState(stateVisible);
      }
    }
  }

  /**
   * Resets this adapter for a ticket
   *
   * @param ticket the ticket the adapter adapts
   */
  public void reset(TicketValues ticket) {
    // A null ticket keeps the current one but still clears both flag maps.
    if (ticket != null) {
      this.ticket = ticket;
    }
    editableInfo.clear();
    toolbarButtonEnableInfo.clear();
  }

  @Override
  public void resetActionBox() {
    TicketDialog tDialog = ticket.getTicketDialog();
    // Only the ticket-processing dialog has an action box; for any other dialog type a message
    // goes to standard error and nothing else happens.
    if (tDialog instanceof Auftragsbearbeitung) {
      ((Auftragsbearbeitung) tDialog).resetActionBox();
    } else {
      System.err.println("resetActionBox called for dispatcher dialog?");
    }
  }

  @Override
  public Window getParentWindow() {
    return SwingUtilities.getWindowAncestor(ticket.getTicketDialog().getHdDialog());
  }

  @Override
  public CategoryModel getCategory() {
    return cache.getCategory(ticket.getCurrentCategory());
  }

  @Override
  public boolean isDuplicate() {
    return true;
  }

  @Override
  public void setProcessAllowedActions(List<ActionVO> actions) {
    ticket.setProcessAllowedActions(actions);
  }

  @Override
  public List<ActionVO> getProcessAllowedActions() {
    return ticket.getProcessAllowedActions();
  }

}
