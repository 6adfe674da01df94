/*
 * Builds a screen of a measuring view and three status lines, then starts two SDK flows from
 * onCreate that don't wait for each other. The first is a measurement whose DTO gets a custom
 * identify before it goes out. The second is a questionnaire send whose callback starts a fetch of
 * the answers for the same member. Each callback writes its result into its own line through show
 * and returns the value it was given.
 */
package jp.co.renrevia.integralcore.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.renrevia.integralcore.Integralcore;
import jp.co.renrevia.integralcore.dtos.QuestionnaireDto;
import jp.co.renrevia.integralcore.views.IntegralcoreMeasureView;

/**
 * An app's screen: the measurement view measures it; on opening it also sends a measurement of
 * its own and the user's answers, then fetches the answers back, and shows each result.
 */
public class ExampleActivity extends Activity {
    /**
     * Passed to both the send and the fetch, so the fetch asks for the record that the send stored
     * for this member.
     */
    private static final String MEMBER_ID = "member-0001";

    private TextView measureText;
    private TextView sentText;
    private TextView fetchedText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Creating the view with only a context sends a measurement of its own, as MeasureTest
        // checks for the one-argument constructor.
        layout.addView(new IntegralcoreMeasureView(this));
        // The placeholder words "sending" and "waiting" stay on screen until a callback replaces
        // them, and ExampleRun polls until they are gone.
        measureText = addText(layout, "Measurement: sending");
        sentText = addText(layout, "Answers sent: sending");
        fetchedText = addText(layout, "Answers fetched: waiting");
        setContentView(layout);

        Integralcore.send(this, dto -> {
            dto.customIdentify = "top-page";
            return dto;
        }, body -> {
            show(measureText, "Measurement: " + body);
            return body;
        });

        QuestionnaireDto answers = new QuestionnaireDto();
        answers.birthYyyymm01 = "19900401";
        answers.postCode = "1500001";
        answers.prefCode = "13";
        answers.prefName = "Tokyo";
        answers.genderCode = 2;
        // The fetch starts only inside this callback, after the server has answered the send, so
        // it can find the answers just posted.
        Integralcore.sendQuestionnaireDto(this, answers, sent -> {
            show(sentText, "Answers sent: status " + sent.statusCode + ", dmgrCheckSum " + sent.dmgrCheckSum
                    + ", errors " + sent.errors);
            // The fetch is started from the main thread rather than from the worker thread this
            // callback runs on.
            runOnUiThread(() -> Integralcore.fetchQuestionnaireDto(this, fetched -> {
                show(fetchedText, "Answers fetched: status " + fetched.statusCode + ", birth " + fetched.birthYyyymm01
                        + ", postCode " + fetched.postCode + ", pref " + fetched.prefCode + " " + fetched.prefName
                        + ", gender " + fetched.genderCode + ", posted " + fetched.postDatetime + ", errors " + fetched.errors);
                return fetched;
            }, MEMBER_ID));
            return sent;
        }, MEMBER_ID);
    }

    private TextView addText(LinearLayout layout, String text) {
        TextView textView = new TextView(this);
        textView.setText(text);
        layout.addView(textView);
        return textView;
    }

    /** The SDK calls back on a worker thread; the screen changes on the main thread. */
    private void show(TextView textView, String text) {
        runOnUiThread(() -> textView.setText(text));
    }
}
