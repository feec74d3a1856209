/*
 * Shows a random arithmetic question loaded from the maths.xml asset and checks the typed answer
 * against it. initData parses the file into a question-to-answer map, picks a random position in
 * it and shows that question; tapping the question moves to the next position. isCorrect compares
 * the input with the answer at the same position, relying on a HashMap's keys and values iterating
 * in matching order while the map is unchanged.
 */
package hci.five.eyeguardian.view;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import hci.five.eyeguardian.R;
import hci.five.eyeguardian.model.service.FileDecoder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * math problems popup dialog
 */

public class MathDialogView extends LinearLayout{

    private Context context;
    private TextView textView;
    private EditText editText;
    private HashMap<String, String> mathsHashMap;
    private int questionIndex;

    public MathDialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public void initData() {
        // Parsing must come before the random pick, because the pick needs the map's size.
        loadResource(context.getAssets(), "maths.xml");
        textView = (TextView)findViewById(R.id.maths_textview);
        editText = (EditText)findViewById(R.id.maths_edittext);

        Random random = new Random();
        // The map must hold at least one question, since Random.nextInt rejects a bound of zero.
        questionIndex = random.nextInt(mathsHashMap.size());
        textView.setText(mathsHashMap.keySet().toArray()[questionIndex].toString());

        textView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wraps to position 0 after the last question: with 5 questions, index 4 moves to
                // 0.
                questionIndex = (questionIndex + 1) % mathsHashMap.size();
                textView.setText(mathsHashMap.keySet().toArray()[questionIndex].toString());
            }
        });
    }

    public boolean isCorrect()
    {
        // Exact string match with no trimming or number parsing, so " 12" or "12.0" do not match
        // an answer of "12".
        return editText.getText().toString().equals(mathsHashMap.values().toArray()[questionIndex].toString());
    }

    public int getQuestionIndex()
    {
        return questionIndex;
    }

    public void loadResource(AssetManager assetManager, String file)
    {
        XmlPullParser xmlPullParser = FileDecoder.getXmlFromAssetsFile(assetManager, file);
        try {
            while(xmlPullParser.getEventType() != XmlPullParser.END_DOCUMENT)
            {
                switch (xmlPullParser.getEventType())
                {
                    case XmlPullParser.START_TAG:
                        String flagTag = xmlPullParser.getName();
                        // The maths element's first attribute is parsed as an integer and used
                        // only as the map's initial capacity; it must come before any math
                        // element, which needs the map to exist.
                        if(flagTag.equals("maths")) {
                            mathsHashMap = new HashMap<String, String>(Integer.parseInt(xmlPullParser.getAttributeValue(0)));
                        }
                        else if (flagTag.equals("math")) {
                            // A math element's first attribute is the question and its text is the
                            // answer; nextText moves the parser to the end tag, and a repeated
                            // question overwrites the earlier answer.
                            mathsHashMap.put(xmlPullParser.getAttributeValue(0), xmlPullParser.nextText());
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        break;

                    case XmlPullParser.TEXT:
                        break;
                }
                xmlPullParser.next();
            }
        } catch (XmlPullParserException e) {
            // Parse errors are only printed, leaving whatever entries were read so far.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
