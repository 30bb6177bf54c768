/*
 * Keeps both push services in step with the logged-in courier. bind registers the topic's aliases
 * and tags with CloudPushService and JPushInterface and installs a message listener on each, and
 * logout calls the matching removal methods on both. Either listener ignores the message content
 * and posts the same two EventBus events.
 */
package com.velvefen.courier.push

import cn.jpush.android.api.JPushInterface
import com.alibaba.sdk.android.push.CloudPushService
import com.velvefen.courier.application.VelvefenApplication
import com.velvefen.courier.global.EventAction
import com.velvefen.courier.model.CourierTopic
import com.velvefen.courier.model.MessageEvent
import org.greenrobot.eventbus.EventBus

/**
 * Binds the logged-in courier's topic (alias and tags) to both push services, and turns a push
 * message into a refresh of the orders and of the order shown.
 */
object PushHelper {
    /**
     * Fixed sequence number passed with every JPushInterface call here.
     */
    private const val SEQUENCE = 1

    fun bind(topic: CourierTopic) {
        val ali = CloudPushService.getInstance()
        topic.ali.alias.forEach { ali.addAlias(it) }
        ali.bindTag(topic.ali.tag.toTypedArray())
        ali.setMessageListener { _, _ -> onMessage() }

        val context = VelvefenApplication.getInstance()
        // Only the first entry of the jpush alias list is used, while every ali alias is added.
        JPushInterface.setAlias(context, SEQUENCE, topic.jpush.alias.firstOrNull())
        // Tags are turned into strings and collected into a set, so duplicates collapse.
        JPushInterface.setTags(context, SEQUENCE, topic.jpush.tag.map { it.toString() }.toSet())
        JPushInterface.setMessageListener { onMessage() }
    }

    fun logout() {
        val ali = CloudPushService.getInstance()
        ali.removeAlias(null)
        ali.unbindTag(ali.tags.toTypedArray())
        val context = VelvefenApplication.getInstance()
        JPushInterface.deleteAlias(context, SEQUENCE)
        JPushInterface.cleanTags(context, SEQUENCE)
    }

    private fun onMessage() {
        EventBus.getDefault().post(MessageEvent(EventAction.REFRESH_ORDERS))
        EventBus.getDefault().post(MessageEvent(EventAction.GET_ORDER_DETAIL))
    }
}
