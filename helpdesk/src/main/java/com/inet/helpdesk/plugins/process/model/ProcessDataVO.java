package com.inet.helpdesk.plugins.process.model;

import java.util.ArrayList;
import java.util.List;

import com.inet.lib.json.Json;

/**
 * A process as it is saved (as JSON) in the database: its id, its name, whether it is valid, its tasks and the links
 * between them.
 */
public class ProcessDataVO implements Copyable<ProcessDataVO> {

    private int          id;

    private String       name;

    private boolean      valid;

    private List<TaskVO> tasks = new ArrayList<>();

    private List<LinkVO> links = new ArrayList<>();

    /**
     * Reads a process from its JSON form.
     * @param json the JSON
     * @return the process
     */
    public static ProcessDataVO of( String json ) {
        return new Json().fromJson( json, ProcessDataVO.class );
    }

    /**
     * @return the id of the process
     */
    public int getId() {
        return id;
    }

    /**
     * @param id the id of the process
     */
    public void setId( int id ) {
        this.id = id;
    }

    /**
     * @return the name of the process
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name of the process
     */
    public void setName( String name ) {
        this.name = name;
    }

    /**
     * @return whether the process is valid and can be used
     */
    public boolean isValid() {
        return valid;
    }

    /**
     * @param valid whether the process is valid and can be used
     */
    public void setValid( boolean valid ) {
        this.valid = valid;
    }

    /**
     * @return the tasks, never null
     */
    public List<TaskVO> getTasks() {
        return tasks;
    }

    /**
     * @param tasks the tasks; null gives an empty list
     */
    public void setTasks( List<TaskVO> tasks ) {
        this.tasks = tasks == null ? new ArrayList<>() : tasks;
    }

    /**
     * @return the links between the tasks, never null
     */
    public List<LinkVO> getLinks() {
        return links;
    }

    /**
     * @param links the links between the tasks; null gives an empty list
     */
    public void setLinks( List<LinkVO> links ) {
        this.links = links == null ? new ArrayList<>() : links;
    }

    /**
     * @return a copy with copies of the tasks and links
     */
    @Override
    public ProcessDataVO copy() {
        ProcessDataVO copy = new ProcessDataVO();
        copy.id = id;
        copy.name = name;
        copy.valid = valid;
        copy.tasks = VO.copy( tasks );
        copy.links = VO.copy( links );
        return copy;
    }
}
