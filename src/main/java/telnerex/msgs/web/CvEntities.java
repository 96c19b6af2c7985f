package telnerex.msgs.web;

/**
 * Entity messages shared with the rest of the product.
 */
public class CvEntities {

    /**
     * Entity types as stored in a document's numeric ObjectType field.
     */
    public enum EntityType {
        CLIENT_GROUP_ENTITY(28);

        private final int enumValue;

        EntityType(int enumValue) {
            this.enumValue = enumValue;
        }

        public int getEnumValue() {
            return enumValue;
        }
    }
}
