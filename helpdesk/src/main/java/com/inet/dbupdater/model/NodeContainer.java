package com.inet.dbupdater.model;

import java.util.Arrays;
import java.util.HashSet;

import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.model.NodeFactory.TAG;

/**
 * The nodes that hold other nodes. Each kind is its own class because the allowed children are fixed by class.
 */
public abstract class NodeContainer extends Node {

    @Override
    public HashSet<String> getCIkeys() {
        return new HashSet<>( Arrays.asList( "name" ) );
    }

    /**
     * The root: dbupdater, holds a database model for each kind of database.
     */
    public static class Root extends NodeContainer {

        @Override
        public TAG[] getAllowedChildren() {
            return new TAG[] { TAG.database };
        }

        @Override
        public String[] getKeyParamNames() {
            return null;
        }

        @Override
        public boolean hasKey() {
            return false;
        }
    }

    /**
     * A database, identified by its product name.
     */
    public static class Database extends NodeContainer {

        @Override
        public TAG[] getAllowedChildren() {
            return new TAG[] { TAG.table, TAG.view, TAG.procedure, TAG.function, TAG.trigger, TAG.sequence, TAG.data, TAG.modules, TAG.customscripts };
        }

        @Override
        public String[] getKeyParamNames() {
            return new String[] { IDatabaseInfos.DATABASE_PARAM.productname.name() };
        }

        @Override
        public HashSet<String> getCIkeys() {
            return new HashSet<>( Arrays.asList( "name", IDatabaseInfos.DATABASE_PARAM.productname.name() ) );
        }
    }

    /**
     * A table.
     */
    public static class Table extends NodeContainer implements ISchemaNode {

        @Override
        public TAG[] getAllowedChildren() {
            return new TAG[] { TAG.column, TAG.index, TAG.reference };
        }

        @Override
        public String getName( IDatabaseInfos dbInfos ) {
            return getParameter( "name" );
        }

        @Override
        public String getSourceName( IDatabaseInfos dbInfos ) {
            return dbInfos.getSourceName( this );
        }
    }

    /**
     * A function: its parameters as column children, its definition as content.
     */
    public static class Function extends NodeWithContent implements ISchemaNode {

        @Override
        public TAG[] getAllowedChildren() {
            return new TAG[] { TAG.column };
        }

        @Override
        public String[] getKeyParamNames() {
            return new String[] { IDatabaseInfos.FUNCTION_HEAD_PARAM.name.name() };
        }

        @Override
        public HashSet<String> getCIkeys() {
            return new HashSet<>( Arrays.asList( "name" ) );
        }

        @Override
        public String getName( IDatabaseInfos dbInfos ) {
            return getParameter( IDatabaseInfos.FUNCTION_HEAD_PARAM.name.name() );
        }

        @Override
        public String getSourceName( IDatabaseInfos dbInfos ) {
            return dbInfos.getSourceName( this );
        }
    }

    /**
     * A sequence with its start value.
     */
    public static class Sequence extends NodeContainer implements ISchemaNode {

        @Override
        public TAG[] getAllowedChildren() {
            return new TAG[] { TAG.startvalue };
        }

        @Override
        public String getName( IDatabaseInfos dbInfos ) {
            return getParameter( "name" );
        }

        @Override
        public String getSourceName( IDatabaseInfos dbInfos ) {
            return dbInfos.getSourceName( this );
        }
    }

    /**
     * The scripts that update the data from one version to the next.
     */
    public static class Scripts extends NodeContainer {

        @Override
        public TAG[] getAllowedChildren() {
            return new TAG[] { TAG.version };
        }

        @Override
        public String[] getKeyParamNames() {
            return null;
        }

        @Override
        public boolean hasKey() {
            return false;
        }
    }

    /**
     * The scripts of one version: a condition (a query) and the sql to run if the condition returns a row.
     */
    public static class Version extends NodeContainer {

        @Override
        public TAG[] getAllowedChildren() {
            return new TAG[] { TAG.condition, TAG.sql };
        }
    }
}
