package cz.obrirel.auth.dimodule;

import cz.obrirel.auth.session.IUserSessionProvider;

/**
 * ApplicationModule's provider is static, so the component keeps no module instance.
 */
public final class DaggerApplicationComponent implements ApplicationComponent {
  private DaggerApplicationComponent(Builder builder) {  
    assert builder != null;
  }

  public static Builder builder() {  
    return new Builder();
  }

  public static ApplicationComponent create() {  
    return builder().build();
  }

  @Override
  public IUserSessionProvider userSessionProvider() {  
    return ApplicationModule_ProvideUserSessionProviderFactory.create().get();
  }

  public static final class Builder {
    private Builder() {  
    }
  
    public ApplicationComponent build() {  
      return new DaggerApplicationComponent(this);
    }
  }
}
