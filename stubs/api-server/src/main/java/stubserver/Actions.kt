// Backend stand-in actions: each api.php action the app sends, answered from the Store in the envelope {"code":1,"msg","data"}.
package stubserver

import stubserver.ApiServer.img

object Actions {
    private val db get() = ApiServer.db

    fun ok(data: Any?, msg: String = "ok") = mapOf("code" to 1, "msg" to msg, "data" to data)
    fun fail(msg: String) = mapOf("code" to 0, "msg" to msg)

    private fun <T> List<T>.page(page: Int, size: Int) = drop((page.coerceAtLeast(1) - 1) * size).take(size)

    fun cover(c: Comic) = img(c.cover ?: "cover_${c.id}")
    private fun avatar(u: User?) = img("avatar_${u?.id ?: 0}")
    private fun name(u: User?) = u?.nickname ?: "未知用户"

    fun comic(c: Comic) = mapOf(
        "id" to c.id, "title" to c.title, "author" to c.author, "description" to c.description, "cover" to cover(c),
        "category" to db.categories.firstOrNull { it.id == c.category }?.name,
        "tags" to c.tags.mapNotNull { t -> db.tags.firstOrNull { it.id == t }?.name }, "status" to c.serialize,
        "views" to c.views, "favorites" to c.favorites, "tickets" to c.tickets, "chapter_count" to c.chs.size,
        "last_chapter" to c.chs.lastOrNull()?.name, "updated" to c.updated
    )

    private fun chapters(c: Comic) = c.chs.map { mapOf("id" to it.id, "name" to it.name) }

    /** One page of [list] as Comics; `page` is 1-based. */
    private fun comics(list: List<Comic>, r: Req, size: Int = 20) = ok(list.page(r.int("page", 1), r.int("size", size)).map(::comic))

    private fun toNext(u: User) = u.level * u.level * 100 - u.exp

    private fun post(p: Post): Map<String, Any?> {
        val u = db.user(p.user)
        val c = db.comic(p.comic)
        return mapOf(
            "id" to p.id, "userId" to p.user, "username" to name(u), "level" to (u?.level ?: 1), "firstLevel" to (u?.level ?: 1),
            "decode" to u?.title, "title" to u?.title, "time" to p.time, "content" to p.content, "likes" to p.likes,
            "comments" to db.comments.count { it.post == p.id }, "userImagePic" to avatar(u), "avatarUrl" to avatar(u),
            "comicId" to c?.id, "comicName" to c?.title, "comicCover" to c?.let(::cover), "comicPic" to c?.let(::cover), "relatedWorkId" to c?.id
        )
    }

    private fun comment(m: Comment): Map<String, Any?> {
        val u = db.user(m.user)
        return mapOf(
            "id" to m.id, "userId" to m.user, "username" to name(u), "level" to (u?.level ?: 1), "title" to u?.title,
            "content" to m.content, "time" to m.time, "avatarUrl" to avatar(u), "replyToId" to m.comic
        )
    }

    /** The user whose user_id and user_token match a session, or null. */
    private fun auth(r: Req) = db.tokenUser(r.p("user_id"), r.p("user_token"))

    private const val NO_LOGIN = "登录已失效，请重新登录"

    fun appendChapter(c: Comic, ch: Chapter) {
        c.chs.add(ch)
        c.updated = ch.time
    }

    /** The uploaded [part] stored as an image; returns its image name. */
    private fun upload(part: Part): String = "up_${db.newId()}".also { db.uploads[it] = part.bytes }

    fun handle(action: String, r: Req): Any = when (action) {
        "login" -> {
            val u = db.users.firstOrNull { it.tel == r.p("tel") }
            when {
                u == null -> fail("用户不存在")
                u.password != r.p("password") -> fail("密码错误")
                else -> {
                    val token = "tok-${u.id}-${db.newId()}"
                    db.tokens[token] = u.id
                    ok(mapOf(
                        "user_id" to u.id, "token" to token, "uclt" to (System.currentTimeMillis() / 1000).toString(),
                        "username" to u.username, "nickname" to u.nickname, "email" to u.email, "tel" to u.tel,
                        "vip" to "0", "viptime" to "", "coin" to u.coin, "ticket" to u.ticket, "avatar" to avatar(u)
                    ), "登录成功")
                }
            }
        }
        "register" -> {
            val (name, tel, pw) = listOf("username", "tel", "password").map { r.p(it) ?: "" }
            when {
                name.isEmpty() || tel.isEmpty() || pw.isEmpty() -> fail("请填写完整信息")
                pw != r.p("repassword") -> fail("两次输入的密码不一致")
                db.users.any { it.tel == tel } -> fail("该手机号已注册")
                db.users.any { it.username == name } -> fail("该用户名已存在")
                else -> User(db.newId(), name, tel, r.p("email") ?: "", pw, name).let { db.users.add(it); ok(mapOf("user_id" to it.id), "注册成功") }
            }
        }
        "get_user_info" -> auth(r)?.let { u ->
            ok(mapOf(
                "user_id" to u.id, "username" to u.username, "nickname" to u.nickname, "vip" to "0", "viptime" to "",
                "coin" to u.coin, "ticket" to u.ticket, "level" to u.level, "exp" to u.exp, "exp_to_next" to toNext(u), "title" to u.title
            ))
        } ?: fail(NO_LOGIN)

        // Comics
        "home_data" -> comics(db.banners.mapNotNull(db::comic) + db.comics.sortedByDescending { it.views }.filter { it.id !in db.banners }, r, 6)
        "comic_new" -> comics(db.comics.sortedByDescending { it.updated }, r)
        "comic_hot" -> comics(db.comics.sortedByDescending { it.views }, r)
        "comic_by_tag" -> {
            val tag = r.p("tag")
            val id = db.tags.firstOrNull { it.id == tag || it.name == tag }?.id
            comics(db.comics.filter { id in it.tags }, r)
        }
        "comic_recommend" -> {
            // Today's picks: the same order all day, another one tomorrow.
            val day = Store.today()
            comics(db.comics.sortedBy { (it.id + day).hashCode() }, r, 6)
        }
        "comic_search" -> {
            val k = r.p("keyword")?.trim() ?: ""
            comics(if (k.isEmpty()) emptyList() else db.comics.filter { it.title.contains(k, true) || it.author.contains(k, true) }, r)
        }
        "comic_list" -> comics(db.comics.filter { c ->
            (r.p("category") ?: c.category) == c.category && (r.p("serialize") ?: c.serialize) == c.serialize
        }, r, 12)
        "comic_daily" -> comics(db.comics.sortedByDescending { it.views }, r)
        "comic_daily_ranking" -> comics(db.comics.sortedByDescending { it.day }, r)
        "comic_weekly_ranking" -> comics(db.comics.sortedByDescending { it.week }, r)
        "comic_completed_ranking" -> comics(db.comics.filter { it.serialize == "完结" }.sortedByDescending { it.views }, r)
        "comic_serial_ranking" -> comics(db.comics.filter { it.serialize == "连载" }.sortedByDescending { it.views }, r)
        "comic_favorites_ranking" -> comics(db.comics.sortedByDescending { it.favorites }, r)
        "comic_monthly_ticket_ranking" -> comics(db.comics.sortedByDescending { it.tickets }, r)
        "get_categories" -> ok(mapOf("categories" to db.categories, "tags" to db.tags))
        "comic_info" -> db.comic(r.p("id"))?.let { ok(comic(it) + ("chapters" to chapters(it))) } ?: fail("漫画不存在")
        "comic_chapters" -> db.comic(r.p("id"))?.let { ok(chapters(it)) } ?: fail("漫画不存在")
        "chapter_images" -> db.chapter(r.p("cid"))?.let { (c, ch) ->
            c.views++; c.day++; c.week++
            ok(mapOf("id" to ch.id, "name" to ch.name, "comic_id" to c.id, "images" to ch.pages.map(::img)))
        } ?: fail("章节不存在")

        // Reading records, favourites
        "add_read_record" -> auth(r)?.let { u ->
            val (c, ch) = db.chapter(r.p("cid"))?.takeIf { it.first.id == r.p("did") } ?: return@let fail("章节不存在")
            db.records.removeAll { it.user == u.id && it.comic == c.id }
            db.records.add(Record(u.id, c.id, ch.id, r.int("page", 1), r.int("total_pages", ch.pages.size), Store.now()))
            db.reads.add("${u.id}|${Store.today()}|${ch.id}")
            db.favorites.filter { it.user == u.id && it.comic == c.id }.forEach { it.seen = c.chs.size }
            ok(null)
        } ?: fail(NO_LOGIN)
        "get_read_record" -> auth(r)?.let { u ->
            val did = r.p("did")
            ok(db.records.filter { it.user == u.id && (did == null || it.comic == did) }.sortedByDescending { it.time }.mapNotNull { rec ->
                val c = db.comic(rec.comic) ?: return@mapNotNull null
                mapOf(
                    "comicId" to c.id, "chapterId" to rec.chapter, "comicName" to c.title, "chapterName" to db.chapter(rec.chapter)?.second?.name,
                    "cover" to cover(c), "page" to rec.page, "totalPages" to rec.total,
                    "progress" to if (rec.total > 0) rec.page * 100 / rec.total else 0, "lastReadTime" to rec.time
                )
            })
        } ?: fail(NO_LOGIN)
        "user_favorites" -> auth(r)?.let { u ->
            val id = r.p("id")
            val mine = db.favorites.filter { it.user == u.id }
            when {
                id == null -> ok(mine.mapNotNull { db.comic(it.comic) }.map(::comic))
                r.p("op") == "add" -> {
                    val c = db.comic(id)
                    when {
                        c == null -> fail("漫画不存在")
                        mine.any { it.comic == id } -> fail("已在书架中")
                        else -> { db.favorites.add(Fav(u.id, id, c.chs.size)); c.favorites++; ok(null, "已加入书架") }
                    }
                }
                db.favorites.removeAll { it.user == u.id && it.comic == id } -> { db.comic(id)?.let { it.favorites-- }; ok(null, "已从书架移除") }
                else -> fail("书架中没有这部漫画")
            }
        } ?: fail(NO_LOGIN)

        // Profile
        "get_avatar" -> db.user(r.p("user_id"))?.let { ok(mapOf("avatar" to avatar(it))) } ?: fail("用户不存在")
        "get_share_config" -> ok(mapOf("share_url" to "${ApiServer.base}/share?platform=${r.p("platform") ?: ""}"))
        "add_user_ticket" -> auth(r)?.let { u ->
            if (u.ticketDay == Store.today()) fail("今日已领取")
            else { u.ticketDay = Store.today(); u.ticket += r.int("ticket", 1); ok(mapOf("ticket" to u.ticket), "领取成功") }
        } ?: fail(NO_LOGIN)
        "get_daily_tasks" -> db.user(r.p("user_id"))?.let { u ->
            val today = Store.today()
            ok(db.tasks.map { t ->
                val done = when (t.kind) {
                    "ticket" -> if (u.ticketDay == today) 1 else 0
                    "read" -> db.reads.count { it.startsWith("${u.id}|$today|") }
                    else -> db.comments.count { it.user == u.id && it.time.startsWith(today) }
                }
                mapOf("id" to t.id, "title" to t.title, "description" to t.description, "reward" to t.reward,
                    "progress" to done.coerceAtMost(t.target), "target" to t.target, "completed" to (done >= t.target))
            })
        } ?: fail("用户不存在")
        "get_rewarded_ad_config" -> ok(db.ad)
        "user_profile" -> db.user(r.p("user_id"))?.let { ok(mapOf("nickname" to it.nickname, "gender" to it.gender, "avatar" to avatar(it), "signature" to it.sign)) } ?: fail("用户不存在")
        "user_stats" -> db.user(r.p("user_id"))?.let { ok(mapOf("level" to it.level, "exp" to it.exp, "exp_to_next" to toNext(it))) } ?: fail("用户不存在")
        "user_badge" -> db.user(r.p("user_id"))?.let {
            ok(mapOf("title" to it.title, "subtitle" to "Lv.${it.level}", "icon1" to img("badge_lv${it.level}"), "icon2" to img("badge_author${it.author}")))
        } ?: fail("用户不存在")
        "follow_status" -> ok(mapOf("followed" to (db.user(db.tokens[r.p("token")])?.follows?.contains(r.p("user_id")) == true)))
        "check_app_version" -> db.app.let { a ->
            ok(mapOf("version" to a.version, "download_url" to "${ApiServer.base}/download/app.apk", "force_update" to a.force, "update_content" to a.content))
        }

        // Circle
        "get_comment_categories" -> ok(db.circleCategories)
        "circle_posts" -> {
            val cat = r.p("category_id")
            val all = db.posts.filter { cat == null || it.category == cat }
                .sortedWith(compareByDescending<Post> { it.time }.thenByDescending { it.id.toIntOrNull() })
            val limit = r.int("limit", 20).coerceAtLeast(1)
            val page = r.int("page", 1).coerceAtLeast(1)
            mapOf("code" to 200, "message" to "ok", "data" to mapOf(
                "posts" to all.page(page, limit).map(::post),
                "pagination" to mapOf("current_page" to page, "total_pages" to (all.size + limit - 1) / limit)
            ))
        }
        "get_comments" -> {
            val postId = r.p("post_id")
            val top = db.comments.filter { it.post == postId && it.reply == null }.sortedBy { it.time }
            val limit = r.int("limit", 20).coerceAtLeast(1)
            val page = r.int("offset", 1).coerceAtLeast(1)
            ok(mapOf(
                "list" to top.page(page, limit).map { m ->
                    comment(m) + ("replies" to db.comments.filter { it.reply == m.id }.sortedBy { it.time }.map(::comment))
                },
                "next_offset" to page + 1, "cursor" to null, "total" to top.size
            ))
        }
        "post_comment" -> auth(r)?.let { u ->
            val content = r.p("content")?.trim()
            val target = r.p("target_id")
            // A target that names a comment is a reply; replies hang under the top-level comment.
            val parent = db.comments.firstOrNull { it.id == target }
            val postId = parent?.post ?: db.posts.firstOrNull { it.id == target }?.id
            when {
                content.isNullOrEmpty() -> fail("评论内容不能为空")
                postId == null -> fail("帖子不存在")
                else -> {
                    db.comments.add(Comment(db.newId(), postId, u.id, content, parent?.let { it.reply ?: it.id }, Store.now(), r.p("related_work_id")))
                    ok(null, "评论成功")
                }
            }
        } ?: fail(NO_LOGIN)
        "publish_post" -> auth(r)?.let { u ->
            val content = r.p("content")?.trim()
            val cat = r.p("category_id")
            when {
                content.isNullOrEmpty() -> fail("内容不能为空")
                cat != null && db.circleCategories.none { it.id == cat } -> fail("分类不存在")
                else -> Post(db.newId(), cat ?: db.circleCategories.first().id, u.id, content, r.p("related_work_id"), 0, Store.now())
                    .let { db.posts.add(it); ok(mapOf("id" to it.id), "发布成功") }
            }
        } ?: fail(NO_LOGIN)
        "get_user_circle_info" -> db.user(r.p("user_id"))?.let { u ->
            ok(db.posts.filter { it.user == u.id }.sortedByDescending { it.time }.page(r.int("page", 1), r.int("size", 10)).map { p ->
                val c = db.comic(p.comic)
                mapOf(
                    "id" to p.id, "username" to u.nickname, "comicCoverUrl" to c?.let(::cover), "comicName" to c?.title, "avatarUrl" to avatar(u),
                    "content" to p.content, "userTitle" to u.title, "time" to p.time, "likes" to p.likes,
                    "replies" to db.comments.count { it.post == p.id }, "comicId" to c?.id
                )
            })
        } ?: fail("用户不存在")

        // Creating
        "get_my_works" -> auth(r)?.let { u -> comics(db.comics.filter { it.owner == u.id }, r, Int.MAX_VALUE) } ?: fail(NO_LOGIN)
        "publish_comic" -> auth(r)?.let { u ->
            val name = r.p("name")?.trim()
            val cat = r.p("category_id")
            when {
                name.isNullOrEmpty() -> fail("漫画名称不能为空")
                db.categories.none { it.id == cat } -> fail("请选择分类")
                else -> Comic(db.newId(), name, u.nickname, r.p("description") ?: "", cat!!, listOfNotNull(r.p("tag_id")),
                    updated = Store.now(), owner = u.id, cover = r.files.firstOrNull { it.name == "cover" }?.let(::upload))
                    .let { db.comics.add(it); ok(mapOf("id" to it.id), "发布成功") }
            }
        } ?: fail(NO_LOGIN)
        "delete_work" -> auth(r)?.let { u ->
            val c = db.comic(r.p("id"))
            if (c == null || c.owner != u.id) fail("作品不存在")
            else { db.comics.remove(c); db.favorites.removeAll { it.comic == c.id }; ok(null, "删除成功") }
        } ?: fail(NO_LOGIN)
        "add_chapter" -> auth(r)?.let { u ->
            val c = db.comic(r.p("comic_id"))
            val name = r.p("name")?.trim()
            val pages = r.files.filter { it.name == "images" }
            when {
                c == null || c.owner != u.id -> fail("作品不存在")
                name.isNullOrEmpty() -> fail("章节名称不能为空")
                pages.isEmpty() -> fail("请选择章节图片")
                else -> Chapter(db.newId(), name, pages.map(::upload), Store.now()).let { appendChapter(c, it); ok(mapOf("id" to it.id), "添加成功") }
            }
        } ?: fail(NO_LOGIN)
        "check_author_verification_status" -> auth(r)?.let { ok(mapOf("status" to it.author)) } ?: fail(NO_LOGIN)
        "submit_author_verification" -> auth(r)?.let { u ->
            val form = listOf("realname", "idcard", "auth_type", "bank", "card", "bankcity").associateWith { r.p(it) }
            when {
                u.author != 0 -> fail("已提交认证，请勿重复提交")
                form.values.any { it.isNullOrBlank() } -> fail("请填写完整信息")
                else -> { u.author = 1; u.authorForm = form.mapValues { it.value!! }; ok(null, "提交成功，等待审核") }
            }
        } ?: fail(NO_LOGIN)
        else -> fail("未知的接口: $action")
    }
}
