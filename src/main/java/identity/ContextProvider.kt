package identity

/** Gives tracked events their context: the init configuration and the installation. */
class ContextProvider(val initConfig: Any?, val installationStore: InstallationStore)
