package brivinex.belikebro;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The caption of a meme: large bold text in a plain system typeface.
 */
public class ImpactTextView extends AppCompatTextView {

    public ImpactTextView(Context context) {
        this(context, null);
    }

    public ImpactTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        setTextSize(24);
        setAllCaps(true);
    }
}
