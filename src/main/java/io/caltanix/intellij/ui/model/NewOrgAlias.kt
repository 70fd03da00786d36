package io.caltanix.intellij.ui.model

/** An alias + instance_url pair for the New org flow's `org login web`.
 *  [instanceUrl] is the production or sandbox login URL, or the entered My
 *  Domain URL. */
data class NewOrgAlias(val alias: String, val instanceUrl: String)

/** Canonical production login url. */
const val PRODUCTION_LOGIN_URL = "https://login.salesforce.com"

/** Canonical sandbox login url. */
const val SANDBOX_LOGIN_URL = "https://test.salesforce.com"

/** The instance_url a New org passes to org login web for [target]: the canonical
 *  login URL for production and sandbox, the trimmed entered URL for My Domain. */
fun instanceUrlFor(target: LoginTarget, myDomainUrl: String): String = when (target) {
    LoginTarget.PRODUCTION -> PRODUCTION_LOGIN_URL
    LoginTarget.SANDBOX -> SANDBOX_LOGIN_URL
    LoginTarget.MY_DOMAIN -> myDomainUrl.trim()
}

/** A New org alias is required; a My Domain target also needs a URL. */
fun newOrgAliasIsComplete(alias: String, target: LoginTarget, myDomainUrl: String): Boolean =
    alias.isNotBlank() && (target != LoginTarget.MY_DOMAIN || myDomainUrl.isNotBlank())
