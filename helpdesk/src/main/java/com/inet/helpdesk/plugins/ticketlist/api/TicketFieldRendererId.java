package com.inet.helpdesk.plugins.ticketlist.api;

import com.inet.annotations.InternalApi;

/**
 * Identifier of user interface field types for ticket fields
 */
@InternalApi
public enum TicketFieldRendererId
{
  appointment,
  resubmission,
  attachments,

  keepstatus,
  resourceid,
  recipients,
  subject,
  htmleditor,
  htmlcontent,
  fontname,
  fontsize,
  sendAppointmentToOwner;
}
