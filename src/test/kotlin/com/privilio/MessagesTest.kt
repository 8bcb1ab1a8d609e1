/*
 * Checks SMS history, sending and call history through the phone script, with rows inserted into
 * the SMS and call-log providers. History lists come back newest first. Sending uses the given
 * subscription, or the slot 0 SIM's subscription when -1 is passed, and the script reports each
 * message with its recipient, subscription and part count.
 */
package com.privilio

import org.junit.Assert.assertEquals
import org.junit.Test

/** Jobs 12 and 13: SMS and call history. */
class MessagesTest : PhoneCase() {
    @Test
    fun smsHistoryMatchesTheLastSevenDigits() {
        // Without READ_SMS the provider's permission error reaches JS as the rejection message.
        assertEquals(listOf("reject ERROR Permission Denial: reading content://sms/ requires android.permission.READ_SMS"), run("CallModule.getSmsHistory \"5550101\""))
        // The dashed and the longer addresses are not returned, so a stored address is compared as
        // written, while the query's formatting is ignored.
        run("grant READ_SMS",
            "insert content://sms/ address=+15550101 body=Hi type=2 date=1000 sub_id=3",
            "insert content://sms/ address=915550101 body=Other date=3000",
            "insert content://sms/ address=55501012 body=Longer date=4000",
            "insert content://sms/ address=\"555-0101\" body=Dashed date=5000",
            "insert content://sms/ address=+15550102 body=No date=2000")
        // Rows come back newest first; a row inserted without type reads as type 1, and one
        // without sub_id gives an empty subscription.
        assertEquals(listOf("resolve [{\"address\":\"915550101\",\"body\":\"Other\",\"type\":\"1\",\"timestamp\":\"3000\",\"subscriptionId\":\"\"}," +
            "{\"address\":\"+15550101\",\"body\":\"Hi\",\"type\":\"2\",\"timestamp\":\"1000\",\"subscriptionId\":\"3\"}]"),
            run("CallModule.getSmsHistory \"+1 555 0101\""))
        assertEquals(listOf("resolve []"), run("CallModule.getSmsHistory \"none\""))
    }

    @Test
    fun sendSmsOnTheChosenOrDefaultSim() {
        run("grant SEND_SMS", "sim 0 1 Acme +15550001", "sim 1 2 Beta +15550002")
        // Spaces and dashes are removed from the number, and subscription 2 is used as given.
        assertEquals(listOf("resolve \"SMS Sent\"", "sms sent to +15550101 (subscription 2): Hello"), run("CallModule.sendSMS \"+1 555-0101\", \"Hello\", 2"))
        // With -1 the message goes out on subscription 1, the slot 0 SIM.
        assertEquals(listOf("resolve \"SMS Sent\"", "sms sent to 5550101 (subscription 1): Hi"), run("CallModule.sendSMS \"5550101\", \"Hi\", -1"))
        val long = "x".repeat(200)
        // 200 characters do not fit one SMS, so the text is split and sent in two parts.
        assertEquals(listOf("resolve \"SMS Sent\"", "sms sent to 5550101 (subscription 1) in 2 parts: $long"), run("CallModule.sendSMS \"5550101\", \"$long\", -1"))
        assertEquals(listOf("reject SMS_ERROR Invalid phone number"), run("CallModule.sendSMS \"n/a\", \"Hi\", -1"))
    }

    @Test
    fun contactCardIsSentAsText() {
        run("sim 0 1 Acme +15550001")
        val sent = run("CallModule.sendVCardFile {\"firstName\":\"Ann\",\"lastName\":\"Lee\",\"jobTitle\":\"CEO\",\"email\":\"ann@example.com\"}, \"555 0101\", -1")
        assertEquals("resolve \"Contact details sent successfully via SMS\"", sent[0])
        // A title without a company is left out; the emoji make it a Unicode, multipart SMS.
        assertEquals("sms sent to 5550101 (subscription 1) in 2 parts: It was nice talking to you! Please save my contact:\n\n👤 Ann Lee\n✉️ ann@example.com\n", sent[1])
        val company = run("CallModule.sendVCardFile {\"firstName\":\"Bo\",\"company\":\"Acme\",\"jobTitle\":\"CEO\",\"website\":\"a.io\"}, \"5550101\", 1")
        // With a company, the title is joined to it by a comma; a missing last name leaves a space
        // after the first name.
        assertEquals("👤 Bo \n💼 CEO, Acme\n🌐 a.io\n", company[1].substringAfter("contact:\n\n"))
    }

    @Test
    fun callHistoryWithSimLabels() {
        // A SIM with a number is labelled by that number, one without by slot and carrier; the
        // unrelated 5550199 row is left out, and a missing duration reads 0.
        run("grant READ_CALL_LOG READ_PHONE_STATE", "sim 0 11 Acme +15550001", "sim 1 22 Beta \"\"",
            "insert content://call_log/calls number=+15550101 name=Ann type=1 date=1000 duration=30 subscription_id=11",
            "insert content://call_log/calls number=5550101 type=2 date=2000 subscription_id=22",
            "insert content://call_log/calls number=5550101 type=3 date=3000 subscription_id=1",
            "insert content://call_log/calls number=5550199 type=3 date=4000")
        // Account ids match when one contains the other: "1" is in "11".
        assertEquals(listOf("resolve [{\"type\":\"3\",\"timestamp\":\"3000\",\"duration\":\"0\",\"simLabel\":\"+15550001\",\"subscriptionId\":\"11\",\"phoneAccountId\":\"1\"}," +
            "{\"type\":\"2\",\"timestamp\":\"2000\",\"duration\":\"0\",\"simLabel\":\"SIM 2 • Beta\",\"subscriptionId\":\"22\",\"phoneAccountId\":\"22\"}," +
            "{\"type\":\"1\",\"timestamp\":\"1000\",\"duration\":\"30\",\"simLabel\":\"+15550001\",\"subscriptionId\":\"11\",\"phoneAccountId\":\"11\"}]"),
            run("CallModule.getCallHistoryForNumber \"(555) 0101\""))
        val logs = run("CallModule.getCallLogs")[0]
        // The full log lists every row, newest first, whatever its number.
        assertEquals(listOf("5550199", "5550101", "5550101", "+15550101"), Regex("\"number\":\"([^\"]*)\"").findAll(logs).map { it.groupValues[1] }.toList())
        // A row inserted without a name is reported as Unknown.
        assertEquals(listOf("Unknown", "Unknown", "Unknown", "Ann"), Regex("\"name\":\"([^\"]*)\"").findAll(logs).map { it.groupValues[1] }.toList())
        // An empty number matches nothing rather than every row.
        assertEquals(listOf("resolve []"), run("CallModule.getCallHistoryForNumber \"\""))
    }

    @Test
    fun simLabelsWithoutPhoneStateAndTheRowCap() {
        run("grant READ_CALL_LOG")
        // i % 3 cycles the subscription ids through 1, 2 and 0, so every label case appears.
        for (i in 1..201) phone.run("insert content://call_log/calls number=555${1000 + i} date=$i subscription_id=${i % 3}")
        val logs = run("CallModule.getCallLogs")[0]
        // Only 200 of the 201 rows are returned.
        assertEquals(200, Regex("\"number\"").findAll(logs).count())
        // Without READ_PHONE_STATE: "0" and "1" are the two slots, any other id is just "SIM".
        assertEquals(setOf("SIM 1/0", "SIM 2/1", "SIM/2"),
            Regex("\"simLabel\":\"([^\"]*)\",\"subscriptionId\":\"([^\"]*)\"").findAll(logs).map { "${it.groupValues[1]}/${it.groupValues[2]}" }.toSet())
    }
}
