package identity

/** The user that tracked events belong to. */
class UserIdentity
