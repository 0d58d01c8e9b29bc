/*
 * Shows a list of account names and routes taps to the injected presenter: tapping a row passes
 * that row's name to selectAccount, and tapping the add button calls createNewAccount. The
 * presenter pushes names in through showAccounts, which refills the adapter that backs the list.
 * onCreateView must run before showAccounts, because the adapter is only created there.
 */
package cz.obrirel.auth.app.accountlist;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cz.obrirel.auth.R;
import cz.obrirel.auth.app.BaseFragment;
import cz.obrirel.auth.app.IPresenter;
import cz.obrirel.auth.app.accountlist.presenter.IAccountListPresenter;
import cz.obrirel.auth.app.accountlist.view.IAccountListView;
import cz.obrirel.auth.dimodule.ActivityComponent;

import javax.inject.Inject;

public class AccountListFragment extends BaseFragment implements IAccountListView {

    /**
     * Filled by the Dagger members injector in the same package, which writes this field directly,
     * so the field must stay non-private; inject() below requests the injection.
     */
    @Inject
    IAccountListPresenter mPresenter;

    private ArrayAdapter<String> mAccountAdapter;
    private View mAddAccountButton;
    private ListView mAccountList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflates without a parent, so the root's layout params are not resolved against the
        // container; the result goes into the inherited mMainLayout field.
        mMainLayout = (ViewGroup) inflater.inflate(R.layout.fragment_accountlist, null);

        // One listener object handles both the add-button click and the row click.
        AccountListListener listener = new AccountListListener();

        mAddAccountButton = mMainLayout.findViewById(R.id.addAccount);
        mAddAccountButton.setOnClickListener(listener);

        mAccountAdapter = new ArrayAdapter<>(getContext(), R.layout.list_account);

        mAccountList = (ListView) mMainLayout.findViewById(R.id.accountListList);
        mAccountList.setAdapter(mAccountAdapter);
        mAccountList.setOnItemClickListener(listener);

        mTopBack = (ViewGroup) mMainLayout.findViewById(R.id.loginTopLayout);

        return mMainLayout;
    }

    @Override
    protected void inject(ActivityComponent component) {
        super.inject(component);
        component.inject(this);
    }

    @Override
    public IPresenter getPresenter() {
        return mPresenter;
    }

    @Override
    public void showAccounts(String[] accounts) {
        // Clearing first makes each call replace the list rather than append to it; an empty array
        // leaves the list empty.
        mAccountAdapter.clear();
        for(String account : accounts) {
            mAccountAdapter.add(account);
        }
    }

    private class AccountListListener
            implements AdapterView.OnItemClickListener, View.OnClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // The position indexes the adapter, which holds the names in the order showAccounts
            // added them.
            String accountName = mAccountAdapter.getItem(position);
            mPresenter.selectAccount(accountName);
        }

        @Override
        public void onClick(View view) {
            mPresenter.createNewAccount();
        }
    }
}
