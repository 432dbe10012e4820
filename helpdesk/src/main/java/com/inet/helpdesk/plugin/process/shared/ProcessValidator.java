package com.inet.helpdesk.plugin.process.shared;

import com.inet.helpdesk.plugin.process.model.LinkVO;
import com.inet.helpdesk.plugin.process.model.ProcessDataVO;
import com.inet.helpdesk.plugin.process.model.TaskVO;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Validation of the process by defined rules
 */
public class ProcessValidator {
  /**
   * Each constant carries a message key for the failure it reports; VALID has none.
   */
  public enum State {
    VALID( null ), //
    NO_REACHABLE( "Validator.noReachable" ), //
    NO_START_RESSOURCE( "Validator.noStartRessource" ), //
    NO_END_ACTION( "Validator.noEndAction" ), //
    NO_TASKS( "Validator.noTasks" );

    private String msgID;

    private final ThreadLocal<Object[]> threadArgs = new ThreadLocal<Object[]>();

    State( String msgID )
    {
      this.msgID = msgID;
    }

    /*
     * Descriminates variables targeted by different messages
     */
    State get( Object... ar )
    {
      // The arguments are stored per thread on the shared enum constant, so each call overwrites
      // those of the previous call in the same thread.
      setArgs( ar );
      return this;
    }

    void setArgs( Object... args )
    {
      this.threadArgs.set( args );
    }

    public Object[] getArgs()
    {
      return this.threadArgs.get();
    }

    public String getMsgId()
    {
      return this.msgID;
    }

    static String format( String s )
    {
      // Wraps a name in single quotes for the message, e.g. Review becomes 'Review'.
      return "'" + s + "'";
    }

  }

  private static ProcessValidator instance = new ProcessValidator();

  /*
   * Algorithm: Remove linked tasks iteratively.
   */
  protected State validate( List<TaskVO> tasks, List<LinkVO> links )
  {
    // Checks run in this order and the first failure is returned: no tasks, start resource,
    // reachability, then end actions.
    if ( tasks.isEmpty() )
    {
      return State.NO_TASKS;
    }

    /* The first 'start' task is used */
    TaskVO start = null;
    for ( TaskVO task : tasks )
    {
      if ( task.isStart() )
      {
        start = task;
        break;
      }
    }

    if ( start == null )
    {
      // A missing start task raises an exception instead of returning a State.
      throw new IllegalStateException( "'Start' Task not found!" );
    }

    /* Rule for the 'start' task */

    if ( start.getResource() == null )
    {
      return State.NO_START_RESSOURCE.get( State.format( start.getName() ) );
    }

    if ( tasks.size() > 1 )
    {
      /*
       * More than one task, so the links list must be nonempty
       */
      if ( links.isEmpty() )
      {
        // With no links, any second task is unreachable; the first non-start of the first two
        // tasks is named.
        TaskVO notStart = tasks.get( 0 ).isStart() ? tasks.get( 1 ) : tasks.get( 0 );
        return State.NO_REACHABLE.get( State.format( notStart.getName() ), State.format( start.getName() ) );
      }

      /*
       * Iterative removal
       */
      Set<String> set = new HashSet<String>(); // for fast search

      for ( TaskVO task : tasks )
      {
        set.add( task.getName() );
      }

      LinkedList<E> eList = new LinkedList<E>();

      for ( LinkVO linkVO : links )
      {
        String v1 = linkVO.getFromTask();
        String v2 = linkVO.getToTask();

        // Links that touch a name not among the tasks are dropped before the walk, and so is a link
        // from a task to itself, which reaches nothing new.
        if ( set.contains( v1 ) && set.contains( v2 ) && !v1.equals( v2 ) )
        {
          eList.add( new E( v1, v2 ) );
        }
      }

      String root = start.getName();
      LinkedList<String> list = new LinkedList<String>( Arrays.asList( root ) ); // list
                                                                                 // to
                                                                                 // proceed

      while ( !list.isEmpty() )
      {
        // Breadth-first walk from the start task; visited names leave the set, so whatever remains
        // is unreachable. A name may be queued twice, and removing it again has no effect.
        String v = list.removeFirst();
        set.remove( v );

        // all edges leaving v
        for ( E e : eList.toArray( new E[] {} ) )
        {
          // The loop runs over an array snapshot, so edges can be removed from eList inside it;
          // each edge is handled at most once.
          if ( v.equals( e.getV1() ) )
          {
            String child = e.getV2();

            if ( set.contains( child ) )
            {
              list.add( child );
            }
            eList.remove( e );
          }
        }
      }

      if ( !set.isEmpty() )
      {
        // HashSet order is unspecified, so which unreachable task gets named can vary.
        return State.NO_REACHABLE.get( State.format( (String)set.toArray()[0] ), State.format( root ) );
      }
    }

    /* Rule for end actions */
    Set<String> set = new HashSet<String>(); // for fast search

    for ( LinkVO link : links )
    {
      set.add( link.getFromTask() );
    }

    boolean bExit = false;

    for ( TaskVO task : tasks )
    {
      boolean hasEndAction = task.hasEndAction();
      bExit |= hasEndAction;

      // Every task needs either an end action or an outgoing link.
      if ( !hasEndAction && !set.contains( task.getName() ) )
      {
        return State.NO_END_ACTION.get( State.format( task.getName() ) );
      }
    }

    if ( !bExit )
    { // no end action
      // Reached only when no task has an end action and every task has an outgoing link, so the
      // set cannot be empty here.
      return State.NO_END_ACTION.get( State.format( (String)set.toArray()[0] ) );
    }

    return State.VALID;
  }

  /*
   * Egde of raw pair vertexes
   */
  private static class E {
    private String v1;
    private String v2;

    E( String v1, String v2 )
    {
      // An edge needs two distinct, non-null ends.
      if ( v1 == null || v2 == null )
      {
        throw new IllegalArgumentException( "null v1 or v2 arguments" );
      }

      if ( v1.equals( v2 ) )
      {
        throw new IllegalArgumentException( "The same v1 and v2" );
      }

      this.v1 = v1;
      this.v2 = v2;
    }

    String getV1()
    {
      return v1;
    }

    String getV2()
    {
      return v2;
    }

    @Override
    public String toString()
    {
      return "(" + this.v1 + "," + this.v2 + ")";
    }

  }

  /**
   * Checks whether a process is valid
   *
   * @param vo Object to validate
   * @return valid state
   */
  public static State validate( ProcessDataVO vo )
  {
    // A null process counts as valid.
    return vo == null ? State.VALID : getInstance().validate( vo.getTasks(), vo.getLinks() );
  }

  static ProcessValidator getInstance()
  {
    return instance;
  }

  static void setInstance( ProcessValidator val )
  {
    // Replaces the instance that the static validate delegates to.
    ProcessValidator.instance = val;
  }
}
