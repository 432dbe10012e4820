package com.inet.helpdesk.plugins.attachments.server;

import com.inet.helpdesk.plugins.attachments.server.model.AttachmentFileRow;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;
import com.inet.helpdesk.plugins.attachments.shared.FilterableAttachmentDescription;
import com.inet.helpdesk.plugins.attachments.shared.FilterableAttachments;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Transforms plugin-independent attachments to attachments which the client is able to filter.
 */
public class AttachmentRecognizer
{

  /**
   * Creates a new {@link FilterableAttachments} from the given <code>attachments</code>.
   * 
   * @param attachments
   *          The attachment data for which <code>FilterableAttachments</code> should be created. Must not be <code>null</code>.
   * @return A new <code>FilterableAttachments</code> which wraps the attachment info from <code>attachments</code>.
   * @throws IllegalArgumentException
   *           If <code>attachments</code> is <code>null</code>
   */
  public FilterableAttachments createFilterableAttachmentsFrom( Map<AttachmentRow, AttachmentFileRow> attachments ) {
    if( attachments == null )
    {
      throw new IllegalArgumentException( "given map must not be null" );
    }

    final List<FilterableAttachmentDescription> filterableAttachments = new ArrayList<>();
    final Set<String> setOfChecksums = new HashSet<>();

    // The order decides uniqueness. The first entry for a checksum in sorted order is unique and
    // later ones are not, so non-embedded and older attachments win over duplicates.
    for( Map.Entry<AttachmentRow, AttachmentFileRow> entry : asOrderedList( attachments ) )
    {
      AttachmentRow key = entry.getKey();
      AttachmentFileRow value = entry.getValue();
      boolean isUnique = !setOfChecksums.contains( value.getChecksum() );
      AttachmentDescription description = AttachmentService.createDescriptionFrom( key, value );
      filterableAttachments.add( new FilterableAttachmentDescription( description, isUnique, key.isEmbedded() ) );
      // Added after the check, so the first entry for a checksum is itself marked unique.
      setOfChecksums.add( value.getChecksum() );
    }
    return new FilterableAttachments( filterableAttachments );
  }

  /**
   * Sorts the attachments: non embedded ones first, then by last modification and file name.
   */
  private List<Map.Entry<AttachmentRow, AttachmentFileRow>> asOrderedList( Map<AttachmentRow, AttachmentFileRow> attachments )
  {
    // Copied to a list because the map gives no usable order. Collections.sort is stable.
    List<Map.Entry<AttachmentRow, AttachmentFileRow>> list = new ArrayList<>( attachments.entrySet() );
    Collections.sort( list, new Comparator<Map.Entry<AttachmentRow, AttachmentFileRow>>()
    {
      @Override
      public int compare( Map.Entry<AttachmentRow, AttachmentFileRow> o1, Map.Entry<AttachmentRow, AttachmentFileRow> o2 )
      {
        boolean isFirstAttachmentEmbedded = o1.getKey().isEmbedded();
        boolean isSecondAttachmentEmbedded = o2.getKey().isEmbedded();

        // Embedded attachments go after all non-embedded ones.
        if( isFirstAttachmentEmbedded && !isSecondAttachmentEmbedded )
        {
          return 1;
        }
        else if( !isFirstAttachmentEmbedded && isSecondAttachmentEmbedded )
        {
          return -1;
        }

        // Within the same group the oldest comes first. Ties are broken by file name in
        // case-sensitive String order.
        int resultOfLastModifiedComparison = Long.compare( o1.getKey().getLastModified(), o2.getKey().getLastModified() );
        if( resultOfLastModifiedComparison != 0 )
        {
          return resultOfLastModifiedComparison;
        }
        return o1.getKey().getFileName().compareTo( o2.getKey().getFileName() );
      }
    } );
    return list;
  }
}
