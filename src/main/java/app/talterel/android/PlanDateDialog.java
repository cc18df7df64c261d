/*
 * A two-step date-then-time picker for scheduling a draft. All of its state lives in the arguments
 * bundle, which fragments keep across recreation. In date mode, picking a day opens a fresh
 * instance in time mode, carrying the draft, hour, minute and zone forward. In time mode,
 * PlanTime.at turns the chosen day, time and zone into a timestamp, which goes to the hosting
 * activity's applySchedule. If PlanTime.at rejects the input, its message goes to planningError
 * instead.
 */
package app.talterel.android;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.time.LocalDate;
import java.time.ZoneId;

public final class PlanDateDialog extends DialogFragment {
    /**
     * The hosting activity must implement this, or the cast in the time callback throws
     * ClassCastException.
     */
    interface Host {
        void applySchedule(String draftId, Long plannedAt);
        void planningError(String message);
    }

    public static PlanDateDialog create(String draftId, LocalDate date,
                                        int hour, int minute, String zone, boolean exactTime) {
        PlanDateDialog dialog = new PlanDateDialog();
        Bundle arguments = new Bundle();
        arguments.putString("draft", draftId);
        // The day is stored as an ISO date string and read back with LocalDate.parse.
        arguments.putString("day", date.toString());
        arguments.putInt("hour", hour);
        arguments.putInt("minute", minute);
        arguments.putString("zone", zone);
        arguments.putBoolean("time", exactTime);
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle saved) {
        Bundle arguments = requireArguments();
        LocalDate date = LocalDate.parse(arguments.getString("day"));
        if (arguments.getBoolean("time")) {
            // The host is looked up when a time is picked, not when the dialog is built, so it
            // refers to the activity current at that moment.
            TimePickerDialog picker = new TimePickerDialog(requireContext(), (view, hour, minute) -> {
                Host host = (Host) requireActivity();
                try {
                    host.applySchedule(arguments.getString("draft"),
                            PlanTime.at(date, hour, minute, ZoneId.of(arguments.getString("zone"))));
                } catch (IllegalArgumentException ex) {
                    // An IllegalArgumentException from PlanTime.at is reported with its own
                    // message instead of scheduling.
                    host.planningError(ex.getMessage());
                }
            }, arguments.getInt("hour"), arguments.getInt("minute"), true);
            picker.setTitle(AppLanguage.text(R.string.text_0823e6192f, "Время плана · ") + arguments.getString("zone"));
            return picker;
        }
        // The picker's months are 0-based, hence +1 on selection and -1 when seeding. For example,
        // March arrives as 2 and becomes month 3. The follow-up time dialog is shown on the parent
        // fragment manager under the tag "plan-time".
        DatePickerDialog picker = new DatePickerDialog(requireContext(),
                (view, year, month, day) -> create(arguments.getString("draft"),
                        LocalDate.of(year, month + 1, day), arguments.getInt("hour"),
                        arguments.getInt("minute"), arguments.getString("zone"), true)
                        .show(getParentFragmentManager(), "plan-time"),
                date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        // The time dialog's title appends the zone id to show which zone the picked time belongs
        // to.
        picker.setTitle(AppLanguage.text(R.string.text_d638a65b56, "Дата плана"));
        return picker;
    }
}
