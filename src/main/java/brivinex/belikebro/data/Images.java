package brivinex.belikebro.data;

/**
 * One album image: its Imgur id, its link, its upload time (epoch seconds as decimal text) and
 * the image count of the album it came from (as text).
 */
public class Images {

    private String id;
    private String link;
    private String datetime;
    private String count;

    public Images(String id, String link, String datetime, String count) {
        this.id = id;
        this.link = link;
        this.datetime = datetime;
        this.count = count;
    }

    public String getID() {
        return id;
    }

    public String getLink() {
        return link;
    }

    /**
     * Epoch seconds as decimal text, e.g. "1500000000". Entries read back from Db carry "0".
     */
    public String getDatetime() {
        return datetime;
    }
}
