package wwk.read.it;

/**
 * Base of RegisterActivity and WebActivity: the same skin hooks as the tab activities.
 */
public class BaseActivity extends BaseFragmentActivity
{
}
