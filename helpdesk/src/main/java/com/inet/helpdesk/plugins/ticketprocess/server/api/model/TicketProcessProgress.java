package com.inet.helpdesk.plugins.ticketprocess.server.api.model;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketAttributes;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.shared.model.Status;
import com.inet.id.GUID;

import java.util.Collections;
import java.util.List;

/**
 * This model will describe the current process progress for one ticket. The progress is divided into sequences.
 */
@JsonData
public class TicketProcessProgress
{

    /**
     * The state of one sequence or parallel ticket in the process.
     */
    public enum ProgressState
    {
        /**
         * DUMMY segments never survive the ProgressTicket constructor. MULTIPLE_WAYS segments keep
         * their own transition names there.
         */
        OPEN, PROCESSING, DONE, MULTIPLE_WAYS, AUTO_TRANSITION, DUMMY
    }

    /**
     * Will contain information about one parallel ticket and its process progress.
     */
    @JsonData
    public static class ProgressTicket
    {
        private String name;
        private Integer ticketId;
        private GUID parallelTicketID;
        private List<String> startConditions;
        private boolean accessible;
        private boolean finished;
        private Long latestStart;
        private List<ProgressSegment> segments;

        /**
         * The "main" process has no parallel ticket. Because of this parallelTicketID and startConditions are null in this case.
         *
         * @param ticketId of the ticket
         * @param segments of the ticket process progress
         */
        public ProgressTicket( Integer ticketId, List<ProgressSegment> segments, String nameOfprocess )
        {
            // The main process is always accessible and unfinished, with no parallel ticket id and
            // no start conditions.
            this( nameOfprocess, ticketId, null, null, true, false, segments, null );
        }

        /**
         * @param ticketId of the ticket
         * @param parallelTicketID identifies the parallel ticket
         * @param segments of the ticket process progress
         * @param accessible true if the process is available for the ticket
         * @param finished true if the parallel ticket is finished
         * @param nameOfParallelTicket the name of the parallel ticket
         */
        public ProgressTicket( Integer ticketId,
                               GUID parallelTicketID,
                               List<ProgressSegment> segments,
                               boolean accessible,
                               boolean finished,
                               String nameOfParallelTicket )
        {
            this( nameOfParallelTicket, ticketId, parallelTicketID, null, accessible, finished, segments, null );
        }

        /**
         * @param parallelTicketID identifies the parallel ticket
         * @param startConditions of the parallel ticket
         * @param segments of the ticket process progress
         * @param accessible true if the process is available for the ticket
         * @param nameOfParallelTicket the name of the parallel ticket
         * @param latestStart the latest start date
         */
        public ProgressTicket( GUID parallelTicketID,
                               List<String> startConditions,
                               List<ProgressSegment> segments,
                               boolean accessible,
                               String nameOfParallelTicket,
                               Long latestStart )
        {
            // No ticket id and never finished. Only this form carries start conditions and a
            // latest start.
            this( nameOfParallelTicket, null, parallelTicketID, startConditions, accessible, false, segments, latestStart );
        }

        /**
         * The segments list is changed in place, so it must not be null and must be modifiable
         * when it holds a DUMMY segment.
         */
        protected ProgressTicket( String name,
                                  Integer ticketId,
                                  GUID parallelTicketID,
                                  List<String> startConditions,
                                  boolean accessible,
                                  boolean finished,
                                  List<ProgressSegment> segments,
                                  Long latestStart )
        {
            this.name = name;
            this.ticketId = ticketId;
            this.parallelTicketID = parallelTicketID;
            this.startConditions = startConditions;
            this.accessible = accessible;
            this.finished = finished;
            this.segments = segments;
            this.latestStart = latestStart;

            // Walks backwards and moves each segment's transition names onto the segment before
            // it, so a segment ends up with the names of the transitions leaving it. MULTIPLE_WAYS
            // segments keep their own names but still hand them on, and the last segment gets
            // null. A DUMMY segment is removed after handing on its names, which lets it supply
            // them for the last real segment. Example: A["x"], B["y"], Dummy["z"] becomes A["y"],
            // B["z"].
            List<String> current = null;
            for( int i = segments.size() - 1; i >= 0; i-- )
            {
                ProgressSegment seg = segments.get( i );
                // Read before the setter below overwrites it, so every shift uses the original
                // values.
                List<String> next = seg.getNamesOfTransitionsOfThisActivity();
                if( seg.getState() != ProgressState.MULTIPLE_WAYS )
                    seg.setNamesOfTransitionsofThisActivity( current );
                current = next;
                // Removing at index i while walking backwards leaves the indices still to visit
                // unchanged.
                if( seg.getState() == ProgressState.DUMMY )
                    segments.remove( i );
            }
        }

        /**
         * @return the id of the ticket
         */
        public Integer getTicketId()
        {
            return ticketId;
        }

        /**
         * @return the id of the parallelTicket
         */
        public GUID getParallelTicketID()
        {
            return parallelTicketID;
        }

        /**
         * @return the startConditions or null, if the ticket is the "main" process
         */
        public List<String> getStartConditions()
        {
            return startConditions;
        }

        /**
         * @return the segments
         */
        public List<ProgressSegment> getSegments()
        {
            return segments;
        }

        /**
         * @return if the ticket is available to process
         */
        public boolean isAccessible()
        {
            return accessible;
        }

        /**
         * @return true if the ticket is finished
         */
        public boolean isFinished()
        {
            return finished;
        }

        /**
         * @return the name of the parallelticket
         */
        public String getName()
        {
            return name;
        }

        /**
         * @return the date of the latestStart
         */
        public Long getLatestStart()
        {
            return latestStart;
        }
    }

    /**
     * Segment of the process
     */
    @JsonData
    public static class ProgressSegment
    {
        private ProgressState state;

        private String activityName;

        private String activityDescription;

        private int weight;

        private int numOfPaths;

        private boolean backLink;

        private String conditionMessage;

        private List<String> namesOfTransitionsOfActivity;

        public ProgressSegment( Activity activity, ProgressState state, String actionDisplayname )
        {
            this( activity, state, false, actionDisplayname );
        }

        public ProgressSegment( Activity activity, ProgressState state, boolean isBackLink, String actionDisplayname )
        {
            this.state = state;
            this.backLink = isBackLink;
            this.weight = activity.getWeight();
            this.activityName = activity.getName();
            this.activityDescription = activity.getDescription();
            // Holds only the action display name, in an immutable one-element list. The
            // ProgressTicket constructor replaces it unless the state is MULTIPLE_WAYS.
            namesOfTransitionsOfActivity = Collections.singletonList( actionDisplayname );
        }

        /**
         * Always MULTIPLE_WAYS, with activity name and description left null. This is the only
         * constructor that sets numOfPaths.
         */
        public ProgressSegment( int weight,
                                int numOfPaths,
                                boolean backLink,
                                String conditionMessage,
                                List<String> namesOfTransitionsToThisActivity )
        {
            this.weight = weight;
            this.numOfPaths = numOfPaths;
            this.backLink = backLink;
            this.conditionMessage = conditionMessage;
            this.namesOfTransitionsOfActivity = namesOfTransitionsToThisActivity;
            this.state = ProgressState.MULTIPLE_WAYS;
        }

        /**
         * Weight stays 0, so auto-transition segments add nothing to the progress percentage.
         */
        public ProgressSegment( String conditionMessage )
        {
            this.state = ProgressState.AUTO_TRANSITION;
            this.conditionMessage = conditionMessage;
            namesOfTransitionsOfActivity = Collections.emptyList();
        }

        /**
         * Built as an auto-transition segment, then switched to OPEN. The display message goes
         * into activityName and the weight stays 0.
         */
        public static ProgressSegment createForInaccessibleTicket( String segmentDisplayMsg )
        {
            ProgressSegment segment = new ProgressSegment( (String)null );
            segment.activityName = segmentDisplayMsg;
            segment.state = ProgressState.OPEN;
            return segment;
        }

        /**
         * Exists only to pass its transition name to the preceding segment. The ProgressTicket
         * constructor removes it.
         */
        public static ProgressSegment createDummy( String transitionName )
        {
            ProgressSegment segment = new ProgressSegment( (String)null );
            segment.activityName = "Dummy";
            segment.state = ProgressState.DUMMY;
            segment.namesOfTransitionsOfActivity = Collections.singletonList( transitionName );
            return segment;
        }

        /**
         * @return the state of this sequence
         */
        public ProgressState getState()
        {
            return state;
        }

        public String getActivityName()
        {
            return activityName;
        }

        public int getWeight()
        {
            return weight;
        }

        public int getNumOfPaths()
        {
            return numOfPaths;
        }

        public String getActivityDescription()
        {
            return activityDescription;
        }

        public boolean isBackLink()
        {
            return backLink;
        }

        public String getConditionMessage()
        {
            return conditionMessage;
        }

        public List<String> getNamesOfTransitionsOfThisActivity()
        {
            return namesOfTransitionsOfActivity;
        }

        public void setNamesOfTransitionsofThisActivity( List<String> namesOfTransitionsToThisActivity )
        {
            this.namesOfTransitionsOfActivity = namesOfTransitionsToThisActivity;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int hashCode()
        {
            // The transition names are left out of hashCode and equals. Segments differing only in
            // them are equal, and rewriting the names does not change the hash.
            final int prime = 31;
            int result = 1;
            result = prime * result + ( ( activityDescription == null )
                                                                        ? 0
                                                                        : activityDescription.hashCode() );
            result = prime * result + ( ( activityName == null ) ? 0 : activityName.hashCode() );
            result = prime * result + ( backLink ? 1231 : 1237 );
            result = prime * result + ( ( conditionMessage == null )
                                                                     ? 0
                                                                     : conditionMessage.hashCode() );
            result = prime * result + numOfPaths;
            result = prime * result + ( ( state == null ) ? 0 : state.hashCode() );
            result = prime * result + weight;
            return result;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean equals( Object obj )
        {
            if( this == obj )
                return true;
            if( obj == null )
                return false;
            if( getClass() != obj.getClass() )
                return false;
            ProgressSegment other = (ProgressSegment)obj;
            if( activityDescription == null )
            {
                if( other.activityDescription != null )
                    return false;
            }
            else if( !activityDescription.equals( other.activityDescription ) )
                return false;
            if( activityName == null )
            {
                if( other.activityName != null )
                    return false;
            }
            else if( !activityName.equals( other.activityName ) )
                return false;
            if( backLink != other.backLink )
                return false;
            if( conditionMessage == null )
            {
                if( other.conditionMessage != null )
                    return false;
            }
            else if( !conditionMessage.equals( other.conditionMessage ) )
                return false;
            if( numOfPaths != other.numOfPaths )
                return false;
            if( state != other.state )
                return false;
            if( weight != other.weight )
                return false;
            return true;
        }
    }

    private ProgressTicket mainTicket;

    private int progressPct;

    private List<ProgressTicket> subTickets;

    private boolean canBeChangedWhenActive;

    /**
     * @see TicketProcessProgress#TicketProcessProgress(ProgressTicket, TicketVO, List, boolean)
     */
    public TicketProcessProgress( ProgressTicket mainTicket, TicketVO ticket )
    {
        // No sub tickets, and changes while active are not allowed.
        this( mainTicket, ticket, Collections.emptyList(), false );
    }

    /**
     * @param mainTicket - the {@link ProgressTicket} of the main ticket
     * @param canBeChangedWhenActive - if the process can be changed while it is active
     */
    public TicketProcessProgress( ProgressTicket mainTicket, TicketVO ticket, List<ProgressTicket> subTickets,
                                  boolean canBeChangedWhenActive )
    {
        this.mainTicket = mainTicket;
        this.subTickets = subTickets;
        this.canBeChangedWhenActive = canBeChangedWhenActive;

        // Closed tickets always report 100, whatever the segment states.
        if( Status.isClosedStatus( ticket.getStatusID() ) )
        {
            progressPct = 100;
        }
        else
        {
            // Progress is the share of weight before the first PROCESSING segment of the main
            // ticket, rounded down, and sub tickets are ignored. Example: weights 2, 3, 5 with the
            // third PROCESSING give 5 * 100 / 10 = 50. With no PROCESSING segment all weight
            // counts and the result is 100, and a zero total leaves 0. DUMMY entries are already
            // gone at this point.
            int sum = mainTicket.segments.stream().mapToInt( seq -> seq.getWeight() ).sum();
            if( sum != 0 )
            {
                int current = 0;
                for( ProgressSegment seg : mainTicket.segments )
                {
                    if( seg.getState() == ProgressState.PROCESSING )
                        break;
                    current += seg.getWeight();
                }
                progressPct = current * 100 / sum;
            }
        }
        if( !subTickets.isEmpty() )
        {
        }
    }

    public ProgressTicket getMainTicket()
    {
        return mainTicket;
    }

    /**
     * @return the process progress in percent
     */
    public int getProgressPct()
    {
        return progressPct;
    }

    /**
     * @return the sub ticket {@link ProgressTicket}s or empty list
     */
    public List<ProgressTicket> getSubTicketProgress()
    {
        return subTickets;
    }

    /**
     * This model contains information about a ticket and the described classes to run the ticket process.
     */
    public static class ProgressTicketData
    {
        private MutableTicketData data;

        private MutableTicketAttributes attributes;

        private ReaStepTextVO text;

        public ProgressTicketData( MutableTicketData data, MutableTicketAttributes attributes, ReaStepTextVO text )
        {
            this.data = data;
            this.attributes = attributes;
            this.text = text;
        }

        /**
         * @return the copy of data
         */
        public MutableTicketData getData()
        {
            // Hands out data.copy() on each call, while attributes and text are returned as they
            // are.
            return data.copy();
        }

        /**
         * @return the text
         */
        public ReaStepTextVO getText()
        {
            return text;
        }

        /**
         * @return the attributes
         */
        public MutableTicketAttributes getAttributes()
        {
            return attributes;
        }

    }

}
