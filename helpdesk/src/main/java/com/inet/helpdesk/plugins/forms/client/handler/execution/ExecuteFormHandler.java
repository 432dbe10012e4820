/*
 * Runs a form submitted by the client. The encoded form ID is decoded to a form GUID and an
 * optional ticket GUID, and the form must exist and be activated. Uploaded attachment parts are
 * wrapped as lazily read content under the attachments extension argument, and the optional
 * duration becomes a ProcessingTime. FormsManager.applyForm then does the work, and its integer
 * result is returned. Attachments are collected before applyForm, so a size or parsing error stops
 * the request before the form is applied; an empty form ID gives a 404 and a null result.
 */
package com.inet.helpdesk.plugins.forms.client.handler.execution;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.ProcessingTime;
import com.inet.helpdesk.plugins.attachments.server.AttachmentsServerPlugin;
import com.inet.helpdesk.plugins.attachments.server.extensions.AddAttachmentsExtensionData;
import com.inet.helpdesk.plugins.forms.client.data.execution.FormExecutionData;
import com.inet.helpdesk.plugins.forms.server.FormsServerPlugin;
import com.inet.helpdesk.plugins.forms.server.api.FormsManager;
import com.inet.helpdesk.plugins.forms.server.api.model.FormExecutionInfo;
import com.inet.helpdesk.plugins.forms.server.api.model.HDForm;
import com.inet.helpdesk.shared.rpc.LargeContent;
import com.inet.http.ClientMessageException;
import com.inet.http.upload.AttachmentDescription;
import com.inet.lib.util.StringFunctions;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.shared.http.upload.AttachmentType;
import com.inet.usersandgroups.api.FieldValidationException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Send form fields, attachments, duration and end time to execute the form
 */
public class ExecuteFormHandler extends ServiceMethod<FormExecutionData, Integer>
{

  /**
   * {@inheritDoc}
   */
  @Override
  public Integer invoke( HttpServletRequest req, HttpServletResponse resp, FormExecutionData payload )
      throws IOException
  {
    FormsManager manager = getFormsManager();
    String formId = payload.getFormId();
    if( !StringFunctions.isEmpty( formId ) )
    {
      FormExecutionInfo fei = FormExecutionInfo.decodeFormExecutionInfo( formId );
      ExtensionArguments args = ExtensionArguments.create();
      HDForm form = manager.getForm( fei.getFormGUID() );
      // A missing form fails with a NullPointerException carrying this message, not a
      // ClientMessageException, because it is raised outside the try block.
      Objects.requireNonNull( form, "The form no longer exists" );
      if( !form.isActivated() )
      {
        throw new ClientMessageException(
            FormsServerPlugin.MSG_CLIENT.getMsg( "ticketForms.formNotActivated" ) );
      }
      addAttachmentsToExtensionArgs( req, payload, args, form.getMaxAttachmentSizeMb() );
      try
      {
        return manager.applyForm( payload.getFormData(), fei.getFormGUID(), fei.getTicketGUID(),
            payload.getSubmittingSectionIndex(), args, getProcessingTime( payload ), payload.isFromTicketList() );
      }
      catch( ClientMessageException | FieldValidationException e )
      {
        // Expected failures are passed on with their message but not logged; any other exception
        // is logged first below.
        throw new ClientMessageException( e.getMessage(), e );
      }
      catch( Exception e )
      {
        FormsServerPlugin.LOGGER.error( e );
        throw new ClientMessageException( e.getMessage(), e );
      }
    }
    resp.setStatus( HttpServletResponse.SC_NOT_FOUND );
    return null;
  }

  /**
   * Returns null when the payload has no duration; otherwise an empty value counts as 0 and an
   * empty end date as the current time. For example, value "30" with no end date gives
   * ofEffortWithEndTime(30, now).
   */
  @Nullable
  private ProcessingTime getProcessingTime( FormExecutionData payload )
  {
    if( payload.getDuration() != null )
    {
      Integer durationValue = 0;
      Long endDateTimestamp = null;
      String value = payload.getDuration().getValue();
      if( !StringFunctions.isEmpty( value ) )
      {
        try
        {
          // Non-numeric text such as "1.5" is reported as an invalid duration rather than rounded.
          durationValue = Integer.valueOf( value );
        }
        catch( NumberFormatException nfe )
        {
          throw new ClientMessageException( Tickets.MSG.getMsg( "error.invalidDuration" ) );
        }
      }
      String endDate = payload.getDuration().getEndDate();
      if( !StringFunctions.isEmpty( endDate ) )
      {
        try
        {
          // The end date text must parse as a long; it is passed where the fallback passes
          // System.currentTimeMillis().
          endDateTimestamp = Long.valueOf( endDate );
        }
        catch( NumberFormatException nfe )
        {
          throw new ClientMessageException( Tickets.MSG.getMsg( "error.invalidEndDate" ) );
        }
      }
      long end;
      if( endDateTimestamp == null )
      {
        end = System.currentTimeMillis();
      }
      else
      {
        end = endDateTimestamp;
      }
      return ProcessingTime.ofEffortWithEndTime( durationValue, end );

    }
    return null;
  }

  /**
   * Pairs each attachment description at index i with the multipart part named "attachment" + i,
   * sums the sizes of all parts found, and stores the paired ones as LargeContent. Any error,
   * including the size limit, is rethrown as a ClientMessageException that keeps only the message.
   */
  private void addAttachmentsToExtensionArgs( HttpServletRequest request, FormExecutionData input,
                                              ExtensionArguments extensionArgs, int maxAttachmentSizeMb )
      throws ClientMessageException
  {
    try
    {
      // get attachments
      List<AttachmentDescription> attachments = input.getAttachments();
      if( attachments == null || attachments.isEmpty() )
      {
        return;
      }

      // prepare max size counter
      long maxAttSize = Math.min( 2147483648L, maxAttachmentSizeMb * 1024 * 1024L );
      List<LargeContent> attachmentsWithData = new ArrayList<>();
      long attSize = 0;

      // add attachment parts if present
      for( int i = 0; i < attachments.size(); i++ )
      {
        AttachmentDescription attachment = attachments.get( i );
        Part part = request.getPart( "attachment" + i );
        if( part != null )
        {
          // Sizes are summed for every part present, even when its description is null, so
          // unpaired parts still count against the limit.
          attSize += part.getSize();
        }
        if( attachment != null && part != null )
        {
          // The part's stream is opened only when LargeContent asks for it; a failure while
          // opening is logged and yields null.
          LargeContent lc = new LargeContent( new LargeContent.InputStreamProvider()
          {
            @Override
            public InputStream getStream()
            {
              try
              {
                return part.getInputStream();
              }
              catch( Exception e )
              {
                HDLogger.error( e );
              }
              return null;
            }

            @Override
            public long getSize()
            {
              return part.getSize();
            }
          } );
          lc.setContentType( AttachmentType.valueOf( attachment.getAttachmentType().name() ) );
          lc.setLastModified( attachment.getLastModified() );
          lc.setName( attachment.getName() );
          attachmentsWithData.add( lc );
        }
      }
      if( attSize > maxAttSize )
      {
        // The message shows the total in fractional megabytes and the limit in whole megabytes;
        // for example, 15728640 bytes over a 10 MB limit shows 15.0 and 10.
        throw new IllegalArgumentException(
            FormsServerPlugin.MSG.getMsg( "error.exceedmaxAttSize", ( attSize / 1024.0 / 1024.0 ),
                ( maxAttSize / 1024 / 1024 ) ) );
      }
      extensionArgs.put( AttachmentsServerPlugin.EXTARG_ATTACHMENTS,
          new AddAttachmentsExtensionData( attachmentsWithData ) );
    }
    catch( Throwable t )
    {
      throw new ClientMessageException( t.getMessage() );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getMethodName()
  {
    return "ticketforms.applyform";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public short getMethodType()
  {
    return 1;
  }

  /**
   * Get the singleton instance of formsManager
   *
   * @return the instance of FormsManager
   */
  protected FormsManager getFormsManager()
  {
    // Subclasses can override this to supply a different manager, since invoke obtains it only
    // through this method.
    return FormsManager.getInstance();
  }

}
