package brivinex.belikebro.data;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the Imgur album answer into Images, and the memegenerator and imgflip answers into
 * MemeGen templates.
 */
public class ImgurAlbumImageParser {

    private ImgurAlbumImageParser() {
    }

    /**
     * data is the album object found under "data" in the album API's answer. Each entry of its
     * "images" array gives id, link and datetime (epoch seconds, kept as decimal text). The count
     * is the album's "images_count" when present, otherwise the length of the array.
     */
    public static ArrayList<Images> parsedata(JSONObject data) throws JSONException {
        JSONArray images = data.getJSONArray("images");
        String count = String.valueOf(data.optInt("images_count", images.length()));

        ArrayList<Images> album = new ArrayList<Images>();
        for (int i = 0; i < images.length(); i++) {
            JSONObject image = images.getJSONObject(i);
            album.add(new Images(image.getString("id"), image.getString("link"),
                    String.valueOf(image.getLong("datetime")), count));
        }
        return album;
    }

    /**
     * Same list as parsedata, and every image (id, link) is also stored in the archive table.
     * A malformed answer throws before anything is stored.
     */
    public static ArrayList<Images> parsedataWDB(Context context, JSONObject data) throws JSONException {
        ArrayList<Images> album = parsedata(data);
        Db db = new Db(context);
        db.openToWrite();
        for (int i = 0; i < album.size(); i++) {
            db.insertArchive(album.get(i).getID(), album.get(i).getLink());
        }
        db.close();
        return album;
    }

    /**
     * memegenerator answer: {"success":true,"result":[{"generatorID":123,"displayName":"...",
     * "imageUrl":"..."}]}. A failed or malformed answer gives an empty list.
     */
    public static ArrayList<MemeGen> parseMdata(JSONObject response) {
        ArrayList<MemeGen> memes = new ArrayList<MemeGen>();
        if (!response.optBoolean("success", true)) {
            return memes;
        }
        try {
            JSONArray result = response.getJSONArray("result");
            for (int i = 0; i < result.length(); i++) {
                JSONObject meme = result.getJSONObject(i);
                memes.add(new MemeGen(meme.getString("generatorID"),
                        meme.getString("displayName"), meme.getString("imageUrl")));
            }
        } catch (JSONException e) {
            return new ArrayList<MemeGen>();
        }
        return memes;
    }

    /**
     * imgflip answer: {"success":true,"data":{"memes":[{"id":"...","name":"...","url":"..."}]}}.
     * The int only selects this overload. A failed or malformed answer gives an empty list.
     */
    public static ArrayList<MemeGen> parseMdata(JSONObject response, int which) {
        ArrayList<MemeGen> memes = new ArrayList<MemeGen>();
        if (!response.optBoolean("success", true)) {
            return memes;
        }
        try {
            JSONArray list = response.getJSONObject("data").getJSONArray("memes");
            for (int i = 0; i < list.length(); i++) {
                JSONObject meme = list.getJSONObject(i);
                memes.add(new MemeGen(meme.getString("id"), meme.getString("name"),
                        meme.getString("url")));
            }
        } catch (JSONException e) {
            return new ArrayList<MemeGen>();
        }
        return memes;
    }
}
