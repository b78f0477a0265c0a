package identity

/** The installation's stored identity, handed to the tracking context. */
class InstallationStore
