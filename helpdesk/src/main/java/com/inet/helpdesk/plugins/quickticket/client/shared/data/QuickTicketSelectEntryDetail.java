package com.inet.helpdesk.plugins.quickticket.client.shared.data;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKeyWithIcon;

import java.util.ArrayList;
import java.util.List;

/**
 * Additional data for a {@link QuickTicketSelectEntry}
 *
 */
@JsonData
public class QuickTicketSelectEntryDetail
{
  private String label;

  /**
   * The first constructor replaces this empty list with whatever it is given, which may be null.
   * The count constructor keeps it empty.
   */
  private List<LocalizedKeyWithIcon> singleDetails = new ArrayList<>();

  private String singleDetailsSepparator;

  /**
   * This stays 0 when the details constructor is used, and the separator stays null when the count
   * constructor is used.
   */
  private int countOfEntries;

  /**
   * Constructor
   * <p>
   * Sets the label and single details of this detail 
   * 
   * @param label The label of this entry for the detail
   * @param singleDetails The single details with name and icon
   * @param singleDetailsSepparator The separator for the detail
   */
  public QuickTicketSelectEntryDetail( String label, List<LocalizedKeyWithIcon> singleDetails, String singleDetailsSepparator )
  {
    this.label = label;
    this.singleDetails = singleDetails;
    this.singleDetailsSepparator = singleDetailsSepparator;
  }

  /**
   * Constructor
   * <p>
   * Sets the label for the entry and the count of elements
   * 
   * @param label The label of this entry for the detail
   * @param countOfEntries The count of the members of this entry (group members or QuickTicketTasks references)
   */
  public QuickTicketSelectEntryDetail( String label, int countOfEntries )
  {
    this.label = label;
    this.countOfEntries = countOfEntries;
  }
}
