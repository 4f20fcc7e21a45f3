/**
 * A numbered resource opened by Util.openResource; GameCore drops data once it has read it.
 */
public class Resource {
    public byte[] data;

    public Resource(byte[] data) {
        this.data = data;
    }
}
