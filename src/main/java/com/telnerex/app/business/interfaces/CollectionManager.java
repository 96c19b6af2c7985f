/*
 * Contract for managing named collections and the data sources that belong to them. It covers
 * checking that the manager is initialized and that a collection exists, adding, updating and
 * removing data sources, and finding them by collection and name, by numeric id, by string id or
 * by type. It also covers listing, updating and removing collections and issuing the next id.
 */
package com.telnerex.app.business.interfaces;

import com.telnerex.app.business.collection.datasource.DataSource;
import com.telnerex.common.exception.CvException;
import com.telnerex.solr.datasource.Collection;

import java.util.List;

public interface CollectionManager {

    boolean IsInitialized();

    Boolean collectionExists(String collectionName);

    void addDataSource(String collectionName, DataSource ds) throws CvException;

    void updateDataSource(String collectionName, DataSource ds) throws CvException;

    void removeDataSource(String collectionName, DataSource ds);

    List<DataSource> getDataSources(String collectionName);

    DataSource getDataSource(String collectionName, String dsName);
    
    DataSource getDataSource(Long dsId);
    
    DataSource getDataSource(String id);

    Collection getCollection(String collectionName);

    List<Collection> getCollectionByType(DataSource.Type type);
    
    List<Collection> getCollections();
    
    java.util.Collection<String> getCollectionNames();

    long getNextId();

    List<DataSource> getDataSourcesByType(DataSource.Type smartList);

    void updateCollection(Collection collection);

    void removeCollection(Collection collection);

    /**
     * Returns a list for a collection and data source name, unlike the single-result getDataSource
     * overload with the same arguments.
     */
    List<DataSource> getDataSourcesFromName(String collectionName, String dsName);
}
