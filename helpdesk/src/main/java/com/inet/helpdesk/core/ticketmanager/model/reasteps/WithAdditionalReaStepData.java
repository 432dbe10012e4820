package com.inet.helpdesk.core.ticketmanager.model.reasteps;

import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;

import java.io.Closeable;
import java.util.Stack;

import javax.annotation.Nullable;

/**
 * A helper class to add additional reastep data to all operations in the thread.
 * Otherwise the additional reastep data must be given to all steps that produce read steps.
 */
public class WithAdditionalReaStepData implements Closeable
{

    /**
     * Each thread has its own stack of scopes, and the top entry holds the data in effect.
     */
    private static ThreadLocal<Stack<WithAdditionalReaStepData>> scopes = new ThreadLocal<>();

    private MutableReaStepData stepData;

    private WithAdditionalReaStepData( MutableReaStepData stepData )
    {
        this.stepData = stepData;
    }

    /**
     * Add the field and value to the step data.
     *
     * @param <T> any value type
     * @param field the field
     * @param value the value
     * @return the catcher
     */
    public static <T> WithAdditionalReaStepData create( ReaStepField<T> field, T value )
    {
        MutableReaStepData data = new MutableReaStepData();
        data.put( field, value );
        // A single field and value become a one-entry scope.
        return create( data );
    }

    /**
     * Set additional reastep data for this thread. The data are valid until the {@link #close()} method is called.
     *
     * @param additionalStepData the additional data
     * @return the catcher
     */
    public static <T> WithAdditionalReaStepData create( MutableReaStepData additionalStepData )
    {
        Stack<WithAdditionalReaStepData> queue = scopes.get();
        if( queue == null )
        {
            queue = new Stack<>();
            scopes.set( queue );
            // The first scope keeps a copy, so later changes to the caller's data do not leak in.
            WithAdditionalReaStepData withReaStepData =
                    new WithAdditionalReaStepData( additionalStepData.copy() );
            queue.push( withReaStepData );
            return withReaStepData;
        }
        WithAdditionalReaStepData element = queue.peek();
        // A nested scope starts from a copy of the enclosing data and then adds its own. For the
        // same field the inner value wins, and the outer scope stays unchanged.
        WithAdditionalReaStepData withReaStepData = new WithAdditionalReaStepData( element.stepData.copy() );
        queue.push( withReaStepData );
        withReaStepData.stepData.putAll( additionalStepData );
        return withReaStepData;
    }

    @Override
    public void close()
    {
        Stack<WithAdditionalReaStepData> queue = scopes.get();
        if( queue != null )
        {
            // A scope is popped only while it is on top. Closing it out of order leaves the stack
            // as it is.
            if( queue.peek() == this )
            {
                queue.pop();
            }
            if( queue.isEmpty() )
            {
                // Once the last scope is closed, the thread keeps no stack, so no data lingers on
                // a reused thread.
                scopes.remove();
            }
        }
    }

    /**
     * Get the current additional data for the current thread
     *
     * @return the current {@link MutableReaStepData} or null
     */
    public static @Nullable MutableReaStepData getAdditionalReaStepData()
    {
        Stack<WithAdditionalReaStepData> queue = scopes.get();
        if( queue != null )
        {
            // Empty stacks are removed on close, so a present stack always has a top. Callers get
            // a copy and cannot change the scope's data.
            return queue.peek().stepData.copy();
        }
        return null;
    }
}
