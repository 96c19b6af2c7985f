package telnerex.msgs.web;

import java.util.ArrayList;
import java.util.List;

/**
 * Content-indexing messages shared with the rest of the product: int-valued enums and plain
 * beans.
 */
public class DM2ContentIndexing {

    /**
     * Content-indexing state of a document (field CAState). The values are those FSCrawlerController
     * mirrors in its StatusPoller.CIState.
     */
    public enum CIState {
        CI_STATE_SUCCESS(1),
        CI_STATE_FAILED(16),
        CI_STATE_SKIPPED(17),
        CI_STATE_ACCESS_DENIED(18);

        private final int enumValue;

        CIState(int enumValue) {
            this.enumValue = enumValue;
        }

        public int getEnumValue() {
            return enumValue;
        }
    }

    /**
     * Kind of an indexed item (field DocumentType).
     */
    public enum IndexDocumentType {
        File(1),
        Folder(2),
        CompressedFile(3),
        CompressedFolder(4);

        private final int enumValue;

        IndexDocumentType(int enumValue) {
            this.enumValue = enumValue;
        }

        public int getEnumValue() {
            return enumValue;
        }
    }

    /**
     * Data-source types; the constant names are the data-source type names, the value is what
     * request parameter fm.dstype carries.
     */
    public enum SEDSType {
        csv(1),
        jdbc(2),
        eloqua(3),
        salesforce(4),
        exe(5),
        file(6),
        http(7),
        ldap(8),
        web(9),
        nas(10),
        blank(11),
        dbanalysis(12),
        email(13),
        onedrive(14),
        sharepoint(15),
        twitter(16),
        facebook(17);

        private final int enumValue;

        SEDSType(int enumValue) {
            this.enumValue = enumValue;
        }

        public int getEnumValue() {
            return enumValue;
        }
    }

    /**
     * State of a core on an index server node.
     */
    public enum IndexServerCoreStatus {
        /** loaded and serving */
        ONLINE(1),
        /** known to the node but not loaded (lazy or unloaded core) */
        UNLOADED(2),
        /** the core failed to load */
        FAILED(3);

        private final int enumValue;

        IndexServerCoreStatus(int enumValue) {
            this.enumValue = enumValue;
        }

        public int getEnumValue() {
            return enumValue;
        }
    }

    /**
     * Configuration sent to the content extractor as JSON (multipart part CEConfigParams).
     */
    public static class CEConfigParam {
    }

    /**
     * Statistics of one core of this node.
     */
    public static class IndexServerNodeShardInfo {
        private String collectionName;
        private String coreName;
        private long itemCount;
        private long indexSize;
        private IndexServerCoreStatus status;

        public String getCollectionName() {
            return collectionName;
        }

        public void setCollectionName(String collectionName) {
            this.collectionName = collectionName;
        }

        public String getCoreName() {
            return coreName;
        }

        public void setCoreName(String coreName) {
            this.coreName = coreName;
        }

        /** number of documents */
        public long getItemCount() {
            return itemCount;
        }

        public void setItemCount(long itemCount) {
            this.itemCount = itemCount;
        }

        /** index size in bytes */
        public long getIndexSize() {
            return indexSize;
        }

        public void setIndexSize(long indexSize) {
            this.indexSize = indexSize;
        }

        public IndexServerCoreStatus getStatus() {
            return status;
        }

        public void setStatus(IndexServerCoreStatus status) {
            this.status = status;
        }
    }

    /**
     * Statistics of all cores of this node.
     */
    public static class IndexServerNodeShards {
        private List<IndexServerNodeShardInfo> shardInfo = new ArrayList<>();

        public List<IndexServerNodeShardInfo> getShardInfo() {
            return shardInfo;
        }

        public void setShardInfo(List<IndexServerNodeShardInfo> shardInfo) {
            this.shardInfo = shardInfo;
        }
    }
}
