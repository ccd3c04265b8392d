package brivinex.belikebro.data;

/**
 * One meme template from memegenerator or imgflip: its id as text, its display name and the URL
 * of its image.
 */
public class MemeGen {

    private String id;
    private String name;
    private String imageUrl;

    public MemeGen(String id, String name, String imageUrl) {
        this.id = id;
        this.name = name;
        this.imageUrl = imageUrl;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
