/*
 * Gives tabbed screens the same custom header and footer handling as the list base class, with
 * extra header buttons (save, send, secure, refresh) and a footer place button. Header and footer
 * are found by id once and kept in fields. Each enable method checks that the matching bar exists,
 * then looks up one button inside it and sets it VISIBLE or GONE. setTitle writes into the
 * header's title view when there is a header, and otherwise uses the activity's own title. The on
 * methods, each taking the clicked View, are empty hooks except back and cancel, which finish the
 * activity.
 */
package at.zallelia.plustime;

import android.app.TabActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public abstract class BaseTabActivity extends TabActivity {
    /**
     * Cached header container; it stays null and is searched for again on every call until the
     * layout provides a view with the header id.
     */
    private View header;
    private View footer;

    /**
     * Toggles the footer home button; GONE removes it from the layout so the other footer buttons
     * close up.
     */
    public void enableHome(boolean enable)
    {
        if(getFooter() != null)
        {
            getHomeButton().setVisibility(enable? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Controls a separate home button in the header, gated on the header rather than the footer.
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

    public void enableNew(boolean enable)
    {
        if(getHeader() != null)
        {
            getNewButton().setVisibility(enable? View.VISIBLE : View.GONE);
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

    public void enableCancel(boolean enable)
    {
        if(getHeader() != null)
        {
            getCancelButton().setVisibility(enable? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Checks the header but not the button: a header layout used with this call must contain the
     * save button id, otherwise the lookup gives null and setVisibility throws.
     */
    public void enableSave(boolean enable)
    {
        if(getHeader() != null)
        {
            getSaveButton().setVisibility(enable? View.VISIBLE : View.GONE);
        }
    }

    public void enableSend(boolean enable)
    {
        if(getHeader() != null)
        {
            getSendButton().setVisibility(enable? View.VISIBLE : View.GONE);
        }
    }

    public void enableSecure(boolean enable)
    {
        if(getHeader() != null)
        {
            getSecureButton().setVisibility(enable? View.VISIBLE : View.GONE);
        }
    }

    public void enableRefresh(boolean enable)
    {
        if(getHeader() != null)
        {
            getRefreshButton().setVisibility(enable? View.VISIBLE : View.GONE);
        }
    }

    public void enableDelete(boolean enable)
    {
        if(getHeader() != null)
        {
            getDeleteButton().setVisibility(enable? View.VISIBLE : View.GONE);
        }
    }

    public void enableHelp(boolean enable)
    {
        if(getFooter() != null)
        {
            getHelpButton().setVisibility(enable? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The place button sits in the footer, so this is gated on the footer, unlike save, send and
     * secure.
     */
    public void enablePlace(boolean enable)
    {
        if(getFooter() != null)
        {
            getPlaceButton().setVisibility(enable? View.VISIBLE : View.GONE);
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
     * Empty by default; a subclass that shows the refresh button overrides this to act on the
     * click.
     */
    public void onRefresh(View v)
    {

    }

    public void onHelp(View v)
    {
    }


    /**
     * Back and cancel both just finish the activity.
     */
    public void onBack(View v)
    {
        finish();
    }

    public void onCancel(View v)
    {
        finish();
    }

    public void onSave(View v)
    {
    }

    public void onDelete(View v)
    {
    }

    public void onPlace(View v)
    {
    }

    public void onInfo(View v)
    {
    }

    public void onSecure(View v)
    {
    }

    public void onSend(View v)
    {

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


    public void onHome(View v)
    {

    }


    /**
     * Change the title
     */
    @Override
    public void setTitle (CharSequence title)
    {
        // Without the custom header, the title goes to the activity's standard title instead.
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
     * A null result is not cached, so calling this before the content view is set does not block a
     * later successful lookup.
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
     * Uses the header field directly; valid only after getHeader has returned non-null.
     */
    private TextView getHeaderTitle()
    {
        return (TextView)header.findViewById(R.id.headerTitle);
    }

    /**
     * Like every button getter here, it searches inside the cached footer, so the enable method
     * must have confirmed the footer first.
     */
    private Button getHelpButton()
    {
        return (Button)footer.findViewById(R.id.footerButtonHelp);
    }

    private Button getCancelButton()
    {
        return (Button)header.findViewById(R.id.headerButtonCancel);
    }

    private Button getBackButton()
    {
        return (Button)header.findViewById(R.id.headerButtonBack);
    }

    private Button getSaveButton()
    {
        return (Button)header.findViewById(R.id.headerButtonSave);
    }

    private Button getDeleteButton()
    {
        return (Button)header.findViewById(R.id.headerButtonDelete);
    }

    private Button getSendButton()
    {
        return (Button)header.findViewById(R.id.headerButtonSend);
    }

    private Button getSecureButton()
    {
        return (Button)header.findViewById(R.id.headerButtonSecure);
    }

    private Button getPlaceButton()
    {
        return (Button)footer.findViewById(R.id.footerButtonPlace);
    }

    private Button getInfoButton()
    {
        return (Button)footer.findViewById(R.id.footerButtonInfo);
    }

    private Button getNewButton()
    {
            return (Button)header.findViewById(R.id.headerButtonNew);
    }

    private Button getRefreshButton()
    {
        return (Button)header.findViewById(R.id.headerButtonRefresh);
    }

    private Button getSelectAllButton()
    {
        return (Button)footer.findViewById(R.id.footerButtonSelectAll);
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
}
