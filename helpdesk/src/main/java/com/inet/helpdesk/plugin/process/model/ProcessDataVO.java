package com.inet.helpdesk.plugin.process.model;

import java.util.ArrayList;
import java.util.List;

import com.inet.id.GUID;

/**
 * A process of the desktop client with its tasks and the links between them.
 */
public class ProcessDataVO extends VO {

    private GUID         id;

    private String       name;

    private boolean      valid;

    private String       folderPath;

    private List<TaskVO> tasks = new ArrayList<>();

    private List<LinkVO> links = new ArrayList<>();

    /** @return the id of the process */
    public GUID getId() {
        return id;
    }

    /** @param id the id of the process */
    public void setId( GUID id ) {
        this.id = id;
    }

    /** @return the name of the process */
    public String getName() {
        return name;
    }

    /** @param name the name of the process */
    public void setName( String name ) {
        this.name = name;
    }

    /** @return whether the process is valid */
    public boolean isValid() {
        return valid;
    }

    /** @param valid whether the process is valid */
    public void setValid( boolean valid ) {
        this.valid = valid;
    }

    /** @return the folder of the process, separated by backslashes, or null at the root */
    public String getFolderPath() {
        return folderPath;
    }

    /** @param folderPath the folder of the process */
    public void setFolderPath( String folderPath ) {
        this.folderPath = folderPath;
    }

    /** @return the tasks */
    public List<TaskVO> getTasks() {
        return tasks;
    }

    /** @param tasks the tasks */
    public void setTasks( List<TaskVO> tasks ) {
        this.tasks = tasks;
    }

    /** @return the links between the tasks */
    public List<LinkVO> getLinks() {
        return links;
    }

    /** @param links the links between the tasks */
    public void setLinks( List<LinkVO> links ) {
        this.links = links;
    }

    @Override
    public ProcessDataVO copy() {
        ProcessDataVO copy = new ProcessDataVO();
        copy.id = id;
        copy.name = name;
        copy.valid = valid;
        copy.folderPath = folderPath;
        if( tasks != null ) {
            copy.tasks = new ArrayList<>();
            for( TaskVO task : tasks ) {
                copy.tasks.add( task == null ? null : task.copy() );
            }
        } else {
            copy.tasks = null;
        }
        if( links != null ) {
            copy.links = new ArrayList<>();
            for( LinkVO link : links ) {
                copy.links.add( link == null ? null : link.copy() );
            }
        } else {
            copy.links = null;
        }
        return copy;
    }
}
