/*
 * Checks CallModule's contact lookups against rows inserted into the contacts provider, and its
 * blocked-number list, through the phone script. Differently formatted forms of one number find
 * the same contact or block entry.
 */
package com.privilio

import org.junit.Assert.assertEquals
import org.junit.Test

/** Jobs 14 and 15: contacts and number blocking. */
class ContactsTest : PhoneCase() {
    @Test
    fun contactsByNumberAndByName() {
        // Before READ_CONTACTS is granted, both lookups resolve empty instead of rejecting.
        assertEquals(listOf("resolve \"\"", "resolve []"), run("CallModule.getContactName \"5550101\"", "CallModule.searchContactsByName \"ann\""))
        run("grant READ_CONTACTS",
            "insert content://com.android.contacts/data/phones display_name=\"Ann Lee\" data1=\"+1 555-0101\" photo_uri=content://photos/1",
            "insert content://com.android.contacts/data/phones display_name=Bob data1=5550202")
        // A number stored with a country code is found by its local form, and a contact without a
        // photo gets an empty photoUri.
        assertEquals(listOf("resolve \"Ann Lee\"", "resolve {\"name\":\"Ann Lee\",\"photoUri\":\"content:\\/\\/photos\\/1\"}", "resolve {\"name\":\"Bob\",\"photoUri\":\"\"}"),
            run("CallModule.getContactName \"(555) 0101\"", "CallModule.getContactInfo \"5550101\"", "CallModule.getContactInfo \"5550202\""))
        // An empty query and an unknown number both resolve to empty values, not an error.
        assertEquals(listOf("resolve \"\"", "resolve {\"name\":\"\",\"photoUri\":\"\"}"), run("CallModule.getContactName \"\"", "CallModule.getContactInfo \"5559999\""))
        // Name search returns the stored number with spaces and dashes removed, next to a match
        // score.
        assertEquals(listOf("resolve [{\"name\":\"Ann Lee\",\"number\":\"+15550101\",\"score\":0.94}]"), run("CallModule.searchContactsByName \"ann\""))
        assertEquals(listOf("resolve \"Opened contacts\"", "activity started android.intent.action.INSERT type vnd.android.cursor.dir/contact phone=+15550303"),
            run("CallModule.openAddToContacts \"+1 555-0303\""))
    }

    @Test
    fun blockAndUnblockNumbers() {
        run("CallModule.blockNumber \"+1 650-555-0101\"", "CallModule.blockNumber \"5550202\"", "CallModule.blockNumber \"+16505550303\"")
        // Two other forms of the first blocked number match it, and a number never blocked does
        // not.
        assertEquals(listOf("resolve true", "resolve true", "resolve false"),
            run("CallModule.isNumberBlocked \"+16505550101\"", "CallModule.isNumberBlocked \"(650) 555-0101\"", "CallModule.isNumberBlocked \"6505550404\""))
        // Each entry keeps its number as blocked but without spaces and dashes, and row ids follow
        // insert order.
        assertEquals(listOf("resolve [{\"id\":\"1\",\"number\":\"+16505550101\"},{\"id\":\"2\",\"number\":\"5550202\"},{\"id\":\"3\",\"number\":\"+16505550303\"}]"),
            run("CallModule.getBlockedNumbers"))
        // "6505550101" unblocks as the same phone number; "1 555 0202" is not blocked as written,
        // so each entry whose digits contain the input's, or are contained by them, is removed.
        assertEquals(listOf("resolve \"Unblocked\"", "resolve \"Unblocked\""), run("CallModule.unblockNumber \"650 555 0101\"", "CallModule.unblockNumber \"1 555 0202\""))
        // A number with no digits rejects, and a non-numeric row id rejects with the parse error's
        // text.
        assertEquals(listOf("reject UNBLOCK_ERROR Invalid phone number", "reject UNBLOCK_ERROR For input string: \"x3\""),
            run("CallModule.unblockNumber \"none\"", "CallModule.unblockByRowId \"x3\""))
        assertEquals(listOf("resolve [{\"id\":\"3\",\"number\":\"+16505550303\"}]"), run("CallModule.getBlockedNumbers"))
        assertEquals(listOf("resolve \"Unblocked\"", "resolve []"), run("CallModule.unblockByRowId \"3\"", "CallModule.getBlockedNumbers"))
    }
}
