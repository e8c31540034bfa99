/*
 * Stand-in for the support library's ActionBar, with the members the app calls. Each member hands
 * on to the framework action bar.
 */
package android.support.v7.app;

public class ActionBar
{
    private final android.app.ActionBar actionBar;

    ActionBar(android.app.ActionBar actionBar)
    {
        this.actionBar = actionBar;
    }

    public void show()
    {
        actionBar.show();
    }

    public void setDisplayShowTitleEnabled(boolean showTitle)
    {
        actionBar.setDisplayShowTitleEnabled(showTitle);
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp)
    {
        actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void setHomeButtonEnabled(boolean enabled)
    {
        actionBar.setHomeButtonEnabled(enabled);
    }

    public void setDisplayShowCustomEnabled(boolean showCustom)
    {
        actionBar.setDisplayShowCustomEnabled(showCustom);
    }

    public void setTitle(CharSequence title)
    {
        actionBar.setTitle(title);
    }
}
