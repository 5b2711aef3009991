/*
 * Shows a dialog for choosing the width and height of a new sketch and passes them to the main
 * activity. Picking a preset in the spinner fills both text fields from presetSize, and the image
 * button swaps the two values. OK reads the fields, replaces any value below 1 with that axis of
 * the currently selected preset, and calls createSketch. onCreateView only sets the keyboard to
 * start hidden, because the dialog and its content come from onCreateDialog.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import jp.gr.java_conf.syou.tinysketch2.FileUtils;
import jp.gr.java_conf.syou.tinysketch2.MainActivity;
import jp.gr.java_conf.syou.tinysketch2.R;

/**
 * 新規スケッチ作成ダイアログ
 */
public class SketchCreatorDialog extends DialogFragment {

    /**
     * 指定されたプリセットに対応するスケッチサイズを返す
     */
    private Point presetSize(int pos){
        // Maps a spinner position to a width and height in pixels. Positions 1 to 5 have fixed
        // sizes. Any other position, including 0 and -1 (the spinner's value when nothing is
        // selected), falls through to 768x1024. Every preset is taller than it is wide.
        switch (pos) {
            case 1:
                return new Point(1536, 2048);
            case 2:
                return new Point(1748, 2480);
            case 3:
                return new Point(2480, 3508);
            case 4:
                return new Point(2150, 3035);
            case 5:
                return new Point(3025, 4299);
            default:
                return new Point(768, 1024);
        }

    }

    /**
     * ユーザインターフェースの作成
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){

        // レイアウトインフレータ
        LayoutInflater inflater = (LayoutInflater)getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // レイアウトを作成
        View view = inflater.inflate(R.layout.dialog_sketch_creator, null, false);
        // Gives the root view the initial focus instead of an EditText, which works with
        // SOFT_INPUT_STATE_HIDDEN set in onCreateView.
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.requestFocus();


        final EditText widthEdit = (EditText) view.findViewById(R.id.editText1);
        final EditText heightEdit = (EditText) view.findViewById(R.id.editText2);
        final Spinner presetSpinner = (Spinner) view.findViewById(R.id.spinner1);

        // A selection overwrites both fields, so values the user typed are lost whenever the
        // preset changes. For example, position 2 writes 1748 and 2480.
        presetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                Point p = presetSize(position);
                widthEdit.setText(String.valueOf(p.x));
                heightEdit.setText(String.valueOf(p.y));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // 幅と高さのスワップ
        ((ImageButton)view.findViewById(R.id.imageButton1)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both values are read before either field is written, so neither is lost. For
                // example, 768 and 1024 become 1024 and 768.
                int w = FileUtils.parseIntOr(widthEdit.getText().toString(), 0);
                int h = FileUtils.parseIntOr(heightEdit.getText().toString(), 0);
                widthEdit.setText(String.valueOf(h));
                heightEdit.setText(String.valueOf(w));
            }
        });

        // ダイアログの作成
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(view);
        dialogBuilder.setTitle(R.string.action_settings);
        dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {


        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Each axis falls back on its own, so the two values can come from different sources.
            // For example, width "500" with preset 0 and a height below 1 gives 500x1024.
            int w = FileUtils.parseIntOr(widthEdit.getText().toString(), 0);
            int h = FileUtils.parseIntOr(heightEdit.getText().toString(), 0);

            if(w < 1){
                w = presetSize(presetSpinner.getSelectedItemPosition()).x;
            }
            if(h < 1){
                h = presetSize(presetSpinner.getSelectedItemPosition()).y;
            }

            // The dimensions are handed over only when the host is a MainActivity. With any other
            // host, OK just closes the dialog.
            if(getActivity() instanceof MainActivity){
                ((MainActivity)getActivity()).createSketch(w,h);
            }


        }
    });
    // A null listener makes Cancel only dismiss the dialog.
    dialogBuilder.setNegativeButton(android.R.string.cancel, null);

        return dialogBuilder.create();


    }


    /**
     * Only adjusts the window's keyboard mode and returns whatever the superclass gives. The
     * visible content was already set on the AlertDialog in onCreateDialog.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        //ダイアログの生成時には開かない
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        //カスタムダイアログに生成したビューを画面にセットする
        return super.onCreateView(inflater, container, savedInstanceState);
    }


}
