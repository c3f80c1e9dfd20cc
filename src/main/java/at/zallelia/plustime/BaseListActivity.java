/*
 * Gives list screens a shared custom header and footer bar. Subclasses call the enable methods to
 * show or hide named buttons, and setTitle writes into the header's text view when the layout has
 * one. The header and footer are found by id on first need and kept in fields. Each private button
 * getter then searches inside that cached view, so it depends on getHeader or getFooter having run
 * first, which every enable method and setTitle ensure. The on methods take the clicked View: back
 * and cancel close the screen, and the rest are empty hooks for subclasses.
 */
package at.zallelia.plustime;

import android.app.ListActivity;
import android.database.Cursor;
import android.view.View;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

public abstract class BaseListActivity extends ListActivity {
    /**
     * Cached header container; it stays null, and is looked up again on each call, while the
     * current layout has no view with the header id.
     */
    private View header;
    private View footer;

    /**
     * Uses GONE rather than INVISIBLE so a hidden button also gives up its space in the bar. The
     * check covers the footer, not the button, so a footer layout must contain this button id or
     * the lookup gives null and setVisibility throws.
     */
    public void enableHome(boolean enable)
    {
        if(getFooter() != null)
        {
            getHomeButton().setVisibility(enable? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Same pattern as enableHome, but for a separate home button that lives in the header instead
     * of the footer.
     */
    public void enableHeaderHome(boolean enable)
    {
        if(getHeader() != null)
        {
            getHeaderHomeButton().setVisibility(enable? View.VISIBLE : View.GONE);
        }
    }

    public void enableBack(boolean enable)
    {
        if(getHeader() != null)
        {
            getBackButton().setVisibility(enable? View.VISIBLE : View.GONE);
        }
    }

    public void enableCancel(boolean enable)
    {
        if(getHeader() != null)
        {
            getCancelButton().setVisibility(enable? View.VISIBLE : View.GONE);
        }
    }

    public void enableNew(boolean enable)
    {
        if(getHeader() != null)
        {
            getNewButton().setVisibility(enable? View.VISIBLE : View.GONE);
        }
    }

    public void enableDelete(boolean enable)
    {
        if(getHeader() != null)
        {
            getDeleteButton().setVisibility(enable? View.VISIBLE : View.GONE);
        }
    }

    public void enableImportExport(boolean enable)
    {
        if(getHeader() != null)
        {
            getImportExportButton().setVisibility(enable? View.VISIBLE : View.GONE);
        }
    }

    public void enableHelp(boolean enable)
    {
        if(getFooter() != null)
        {
            getHelpButton().setVisibility(enable? View.VISIBLE : View.GONE);
        }
    }

    public void enableSelectAll(boolean enable)
    {
        if(getFooter() != null)
        {
            getSelectAllButton().setVisibility(enable? View.VISIBLE : View.GONE);
        }
    }
    public void enableChangeType(boolean enable)
    {
        if(getFooter() != null)
        {
            getChangeTypeButton().setVisibility(enable? View.VISIBLE : View.GONE);
        }
    }


    public void enableInfo(boolean enable)
    {
        if(getFooter() != null)
        {
            getInfoButton().setVisibility(enable? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Empty default, so a click on the help button does nothing until a subclass overrides this.
     */
    public void onHelp(View v)
    {

    }

    /**
     * Back and cancel behave the same here: both only finish the activity.
     */
    public void onBack(View v)
    {
        finish();
    }

    public void onCancel(View v)
    {
        finish();
    }

    public void onNew(View v)
    {

    }

    public void onSelectAll(View v)
    {

    }

    public void onChangeType(View v)
    {

    }
    public void onImportExport(View v)
    {

    }


    public void onInfo(View v)
    {

    }

    public void onHome(View v)
    {

    }

    public void onDelete(View v)
    {
    }

    /**
     * Change the title
     */
    @Override
    public void setTitle (CharSequence title)
    {
        // Screens whose layout has no custom header fall back to the activity's standard title.
        if(getHeader() != null)
        {
            getHeaderTitle().setText(title);
        }
        else
        {
            super.setTitle(title);
        }
    }

    @Override
    public void setTitle (int titleId)
    {
        if(getHeader() != null)
        {
            getHeaderTitle().setText(titleId);
        }
        else
        {
            super.setTitle(titleId);
        }
    }

    /**
     * Only a found view is cached, so a call before the content view is set returns null and a
     * later call can still find the header.
     */
    private View getHeader()
    {
        if(header == null)
        {
            header = findViewById(R.id.header);
        }
        return header;
    }

    private View getFooter()
    {
        if(footer == null)
        {
            footer = findViewById(R.id.footer);
        }
        return footer;
    }

    /**
     * Reads the header field directly, so it is only usable after getHeader has returned non-null,
     * as setTitle checks.
     */
    private TextView getHeaderTitle()
    {
        return (TextView)header.findViewById(R.id.headerTitle);
    }

    private Button getHelpButton()
    {
        return (Button)footer.findViewById(R.id.footerButtonHelp);
    }

    private Button getSelectAllButton()
    {
        return (Button)footer.findViewById(R.id.footerButtonSelectAll);
    }

    private Button getCancelButton()
    {
        return (Button)header.findViewById(R.id.headerButtonCancel);
    }

    private Button getBackButton()
    {
        return (Button)header.findViewById(R.id.headerButtonBack);
    }

    private Button getImportExportButton()
    {
        return (Button)header.findViewById(R.id.headerButtonImportExport);
    }

    private Button getNewButton()
    {
            return (Button)header.findViewById(R.id.headerButtonNew);
    }

    private Button getInfoButton()
    {
        return (Button)footer.findViewById(R.id.footerButtonInfo);
    }

    private Button getDeleteButton()
    {
        return (Button)header.findViewById(R.id.headerButtonDelete);
    }

    private Button getChangeTypeButton()
    {
        return (Button)footer.findViewById(R.id.footerButtonChangeType);
    }

    private Button getHomeButton()
    {
        return (Button)footer.findViewById(R.id.footerButtonHome);
    }

    private Button getHeaderHomeButton()
    {
        return (Button)header.findViewById(R.id.headerButtonHome);
    }

    /**
     * Stops managing and closes the cursor of a list adapter that a new one replaces, so replaced
     * cursors do not stay open and requeried until destroy. Does nothing for null.
     */
    protected void releaseCursor(ListAdapter replaced)
    {
        if(replaced != null)
        {
            // The cast requires the replaced adapter to be a CursorAdapter; any other ListAdapter
            // throws ClassCastException here.
            Cursor cursor = ((CursorAdapter)replaced).getCursor();
            // Unregistering before closing keeps the activity from later acting on a cursor that
            // is already closed.
            stopManagingCursor(cursor);
            cursor.close();
        }
    }
}
