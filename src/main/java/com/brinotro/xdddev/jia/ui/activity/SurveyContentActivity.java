/*
 * Shows a survey note, first from the copy stored in NoteDao if there is one, then again after a
 * NoteBatchProtocol refresh has stored a fresh copy. showSurvey rebuilds the question list as
 * TextViews and RadioGroups. Each option shows its count from countAnswers, and the user's earlier
 * reply from myAnswer is pre-checked; both are read from packed reply numbers through decode.
 * submit reads the checked button of each group in mGroups, packs the choices with encode and
 * sends them through sendSurveyReplyRequest. updatePendingSurvey redraws from the stored note.
 */
package com.brinotro.xdddev.jia.ui.activity;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotro.xdddev.jia.R;
import com.brinotro.xdddev.jia.dao.NoteDao;
import com.brinotro.xdddev.jia.dao.ProfileDao;
import com.brinotro.xdddev.jia.entity.Note;
import com.brinotro.xdddev.jia.entity.Profile;
import com.brinotro.xdddev.jia.exception.XddException;
import com.brinotro.xdddev.jia.protocol.NoteBatchProtocol;
import com.brinotro.xdddev.jia.task.util.TaskUtil;
import com.brinotro.xdddev.jia.ui.activity.bases.TimelineBaseActivity;
import com.brinotro.xdddev.jia.ui.widget.AudioPlayerView;
import com.brinotro.xdddev.jia.views.TitleActionBar;

import java.util.Collections;
import java.util.List;

/**
 * The questions of a survey note ("com.brinotro.xdddev.jia.String" is its id) with how many
 * chose each option. A parent who has not answered yet answers here.
 *
 * A reply is one number for all questions: the chosen option of each question as the digits of a
 * number whose base for each question is its option count, the first question lowest. With one
 * question it is simply the chosen option's index.
 */
public class SurveyContentActivity extends TimelineBaseActivity implements TitleActionBar.TitleActionBarListener {

    private String mNoteId;
    private Note mNote;
    /**
     * One group per question in question order, replaced on each redraw; the buttons inside carry
     * ids of option index plus 1.
     */
    private RadioGroup[] mGroups;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey_content);
        if (mInitViewFail) {
            return;
        }
        mNoteId = getIntent().getStringExtra("com.brinotro.xdddev.jia.String");
        curTitle = getString(R.string.survey_title);
        TitleActionBar titleBar = (TitleActionBar) findViewById(R.id.survey_title);
        titleBar.setTitleActionBarListener(this);
        titleBar.setTitleActionBar(3, preTitle != null ? preTitle : getString(R.string.common_back), preTitlePicId,
                curTitle, null);
        findViewById(R.id.survey_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        // The stored note is shown at once so the screen is not empty while the refresh runs.
        mNote = NoteDao.getNoteByID(mNoteId);
        if (mNote != null) {
            showSurvey();
        }
        refresh();
    }

    private void refresh() {
        // Without a note id there is nothing to fetch or show, so the screen closes.
        if (mNoteId == null) {
            finish();
            return;
        }
        TaskUtil.TaskThread thread = TaskUtil.executeProtocol(
                new NoteBatchProtocol(Collections.singletonList(mNoteId), false), new TaskUtil.ProtocolCompletion() {
                    @Override
                    public void onComplete(int code, XddException e) {
                        // Code 0 means the fetched note was stored, so it is read back from
                        // NoteDao rather than taken from the protocol.
                        if (code == 0) {
                            mNote = NoteDao.getNoteByID(mNoteId);
                            if (mNote != null) {
                                showSurvey();
                            }
                        } else if (code == NoteBatchProtocol.ERROR_NOTE_NOT_EXIST) {
                            activityToast.show(R.string.notice_note_not_exist, Toast.LENGTH_LONG);
                            finish();
                        } else if (code != 50000) {
                            onException(code, e, -1);
                            if (mNote == null) {
                                finish();
                            }
                        }
                    }
                });
        registerThread(thread);
    }

    private boolean canAnswer(Profile profile) {
        // Answering needs a current profile that is a parent, a survey with an answer list, no
        // earlier reply, and an event neither canceled nor expired; otherwise the options show
        // disabled and submit is hidden.
        return profile != null && profile.isParent() && mNote.answerList != null && !mNote.isSurveyReplied()
                && !mNote.isEventCanceled() && !mNote.isEventExpired();
    }

    private void showSurvey() {
        Profile profile = ProfileDao.getCurrent();
        ((TextView) findViewById(R.id.survey_subject)).setText(mNote.getSurveyTitle());

        Note.AnswerInfo info = mNote.getSurveyAnswerInfo();
        StringBuilder status = new StringBuilder();
        status.append(getString(R.string.note_item_survey_label_deadline)).append(' ').append(mNote.getFormattedEventTime());
        if (mNote.isEventCanceled()) {
            status.append("  ").append(getString(R.string.note_item_event_canceled));
        } else if (mNote.isEventExpired()) {
            status.append("  ").append(getString(R.string.note_item_event_expired));
        }
        status.append("\n").append(getString(R.string.survey_answered_count, info.answered, info.total));
        ((TextView) findViewById(R.id.survey_status)).setText(status.toString());

        List<Note.SurveyQuestion> questions = mNote.questionList;
        LinearLayout container = (LinearLayout) findViewById(R.id.survey_questions);
        // Cleared first because showSurvey runs again after each refresh and each reply update.
        container.removeAllViews();
        boolean answerable = canAnswer(profile);
        int n = questions == null ? 0 : questions.size();
        mGroups = new RadioGroup[n];
        int[][] counts = countAnswers();
        // mine is null when the user has no reply, since myAnswer then gives -1 and decode returns
        // null for negative values.
        int[] mine = decode(myAnswer(profile));
        for (int q = 0; q < n; q++) {
            Note.SurveyQuestion question = questions.get(q);
            TextView title = new TextView(this);
            title.setText((q + 1) + ". " + question.question);
            title.setTextColor(getResources().getColor(R.color.black));
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            title.setPadding(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                    getResources().getDisplayMetrics()), 0, 0);
            container.addView(title);

            RadioGroup group = new RadioGroup(this);
            List<String> options = question.optionList;
            for (int o = 0; options != null && o < options.size(); o++) {
                RadioButton option = new RadioButton(this);
                // Ids start at 1 because RadioGroup reports -1 when nothing is checked; submit
                // subtracts 1 to get the option index back.
                option.setId(o + 1);
                option.setText(getString(R.string.survey_option_count, options.get(o), counts[q][o]));
                option.setTextColor(getResources().getColor(R.color.gray_black));
                option.setEnabled(answerable);
                group.addView(option);
                if (mine != null && mine[q] == o) {
                    option.setChecked(true);
                }
            }
            container.addView(group);
            mGroups[q] = group;
        }
        // Submit also stays hidden for a survey without questions, where there would be nothing to
        // reply.
        findViewById(R.id.survey_submit).setVisibility(answerable && n > 0 ? View.VISIBLE : View.GONE);
    }

    private int optionCount(int question) {
        List<String> options = mNote.questionList.get(question).optionList;
        // A question without options counts as one, so it multiplies and divides by 1 in the
        // packing and always holds digit 0.
        return options == null || options.isEmpty() ? 1 : options.size();
    }

    /**
     * Packs choices as mixed-radix digits, first question lowest: with option counts 3 and 4 and
     * choices {2, 1}, value = 2*1 + 1*3 = 5.
     */
    private int encode(int[] choices) {
        int value = 0;
        int base = 1;
        for (int q = 0; q < choices.length; q++) {
            value += choices[q] * base;
            base *= optionCount(q);
        }
        return value;
    }

    /**
     * Reverses encode by remainder and division: 5 with counts 3 and 4 gives 5 % 3 = 2, then 1 % 4
     * = 1, so {2, 1}. A negative value, which stands for no reply, gives null.
     */
    private int[] decode(int value) {
        if (value < 0 || mNote.questionList == null) {
            return null;
        }
        int[] choices = new int[mNote.questionList.size()];
        for (int q = 0; q < choices.length; q++) {
            int count = optionCount(q);
            choices[q] = value % count;
            value /= count;
        }
        return choices;
    }

    /**
     * The reply given for the current family's kid, or -1.
     */
    private int myAnswer(Profile profile) {
        if (profile == null || profile.kidUserId == null || mNote.answerList == null) {
            return -1;
        }
        for (Note.SurveyClassAnswers classAnswers : mNote.answerList) {
            if (classAnswers.answers == null) {
                continue;
            }
            for (Note.SurveyAnswer answer : classAnswers.answers) {
                // A reply is matched by the kid's user id as its sender, and the first match
                // across all classes is returned.
                if (profile.kidUserId.equals(answer.sender)) {
                    return answer.answer;
                }
            }
        }
        return -1;
    }

    /**
     * Tallies each decoded reply into one counter per question and option: replies 5 and 2 with
     * counts 3 and 4 give question 1 option 2 two votes, and question 2 one vote each for options
     * 1 and 0.
     */
    private int[][] countAnswers() {
        int n = mNote.questionList == null ? 0 : mNote.questionList.size();
        int[][] counts = new int[n][];
        for (int q = 0; q < n; q++) {
            counts[q] = new int[optionCount(q)];
        }
        if (mNote.answerList != null) {
            for (Note.SurveyClassAnswers classAnswers : mNote.answerList) {
                if (classAnswers.answers == null) {
                    continue;
                }
                for (Note.SurveyAnswer answer : classAnswers.answers) {
                    int[] choices = decode(answer.answer);
                    // A reply that decodes to null adds nothing.
                    for (int q = 0; choices != null && q < n; q++) {
                        counts[q][choices[q]]++;
                    }
                }
            }
        }
        return counts;
    }

    private void submit() {
        int[] choices = new int[mGroups.length];
        for (int q = 0; q < mGroups.length; q++) {
            int checked = mGroups[q].getCheckedRadioButtonId();
            // A question without a checked button stops the submit with a message naming its
            // 1-based number.
            if (checked <= 0) {
                activityToast.show(getString(R.string.survey_answer_required, q + 1), Toast.LENGTH_SHORT);
                return;
            }
            choices[q] = checked - 1;
        }
        // The reply goes out as one packed number together with the note id and the note's
        // creation time in milliseconds.
        sendSurveyReplyRequest(mNoteId, mNote.createAt.getTimeInMillis(), encode(choices));
    }

    @Override
    public void updatePendingSurvey() {
        // Reads the note again from NoteDao and redraws; when it no longer exists the screen
        // closes.
        Note note = NoteDao.getNoteByID(mNoteId);
        if (note != null) {
            mNote = note;
            showSurvey();
        } else {
            finish();
        }
    }

    @Override
    public AudioPlayerView getAudioPlayer() {
        // This screen plays no audio, and refreshDown and updateNotes are left empty as well.
        return null;
    }

    @Override
    public void refreshDown() {
    }

    @Override
    public void updateNotes(List<String> combinIds) {
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
        if (clicked == TitleActionBar.TitleButton.LEFT) {
            onBackPressed();
        }
    }
}
