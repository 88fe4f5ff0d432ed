# Replacement of the app's two remote services (its backend under /api/ and the office-template
# API under /v1/) for running and testing on this machine. Python 3 standard library only.
# Usage: python3 stubs/server/server.py [--port 8765] [--state DIR]
import argparse, datetime, email, email.policy, json, os, re, sys, threading, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
FILES = os.path.join(HERE, 'files')
DATA = json.load(open(os.path.join(HERE, 'data.json'), encoding='utf-8'))
LOCK = threading.Lock()
STATE = None


def load(name, default):
    path = os.path.join(STATE, name + '.json')
    if not os.path.exists(path):
        return default
    with open(path, encoding='utf-8') as f:
        return json.load(f)


def save(name, value):
    with open(os.path.join(STATE, name + '.json'), 'w', encoding='utf-8') as f:
        json.dump(value, f, ensure_ascii=False, indent=1)


def ok(obj=None, **extra):
    return dict(code=200, msg='成功', obj=obj, **extra)


def fail(msg, code=0):
    return dict(code=code, msg=msg)


def public(account):
    return {k: v for k, v in account.items() if k != 'password'}


def checked(p, field='pwd'):
    """The stored account when username and md5 password match, else an error answer."""
    account = load('accounts', {}).get(p.get('username', ''))
    if account is None:
        return None, fail('账号不存在')
    if account['password'] != p.get(field):
        return None, fail('账号或密码错误')
    return account, None


def query_config(p, h):
    c = DATA['configs'].get(p.get('key', ''))
    return ok(c['obj'], closeAd=c['closeAd'], vacation=c['vacation']) if c else fail('配置不存在')


def get_policy(p, h):
    text = DATA['policies'].get(p.get('umengid', ''))
    return ok({'privContent': text}) if text else fail('没有隐私政策')


def do_register(p, h):
    name, pwd = p.get('username', ''), p.get('pwd', '')
    if not name or not pwd:
        return fail('账号或密码为空')
    with LOCK:
        accounts = load('accounts', {})
        if name in accounts:
            return fail('账号已存在', 1)
        today = datetime.date.today().isoformat()
        accounts[name] = dict(username=name, password=pwd, nickName=p.get('nickName', name),
                              loginType=p.get('loginType', '1'), appid=p.get('appid', ''), isVip=0,
                              vipType='', vipDay='', vipDeadline='', state='1', createDate=today, updateDate=today)
        save('accounts', accounts)
    return ok(public(accounts[name]))


def do_login(p, h):
    account, error = checked(p)
    return error or ok(public(account))


def update_psw(p, h):
    with LOCK:
        account, error = checked(p, 'oldPsw')
        if error:
            return fail('旧密码错误') if error['msg'] == '账号或密码错误' else error
        if not p.get('newPsw'):
            return fail('新密码为空')
        accounts = load('accounts', {})
        account['password'] = p['newPsw']
        accounts[account['username']] = account
        save('accounts', accounts)
    return ok(public(account))


def del_account(p, h):
    with LOCK:
        account, error = checked(p, 'password')
        if error:
            return error
        accounts = load('accounts', {})
        del accounts[account['username']]
        save('accounts', accounts)
    return ok()


def save_contact(p, h):
    if not p.get('content'):
        return fail('内容为空')
    with LOCK:
        feedback = load('feedback', [])
        feedback.append(dict(p, time=datetime.datetime.now().isoformat(timespec='seconds')))
        save('feedback', feedback)
    return ok()


def upload_image(p, h):
    files = h.uploads
    if not files:
        return fail('没有文件')
    urls = []
    os.makedirs(os.path.join(STATE, 'uploads'), exist_ok=True)
    for filename, data in files:
        name = uuid.uuid4().hex + (os.path.splitext(filename or '')[1] or '.jpg')
        with open(os.path.join(STATE, 'uploads', name), 'wb') as f:
            f.write(data)
        urls.append(h.base() + 'uploads/' + name)
    return ok(urls)


def get_vip_goods(p, h):
    return ok([{k: v for k, v in g.items() if k != 'days'} for g in DATA['vipGoods']])


def open_vip(p, h):
    if not p.get('payToken'):
        return fail('未支付')
    goods = next((g for g in DATA['vipGoods'] if p.get('goodsId') in (g['key'], g['productKey'])), None)
    if goods is None:
        return fail('商品不存在')
    with LOCK:
        accounts = load('accounts', {})
        account = accounts.get(p.get('username', ''))
        if account is None:
            return fail('账号不存在')
        days = goods['days']
        account.update(isVip=1, vipType=goods['vipType'], vipDay=str(days) if days > 0 else '永久',
                       orderNo=p['payToken'], updateDate=datetime.date.today().isoformat(),
                       vipDeadline=(datetime.date.today() + datetime.timedelta(days=days)).isoformat()
                       if days > 0 else '永久')
        save('accounts', accounts)
    return ok(public(account))


def template_list(p, h):
    category = p.get('categoryItemId', p.get('categoryId', ''))
    page, num = max(int(p.get('page') or 1), 1), max(int(p.get('num') or 21), 1)
    items = [t for t in DATA['templates'] if str(t['category']) == category]
    return dict(code=200, msg='成功', data=[dict(id=t['id'], title=t['title'], cover=dict(imgUrl=h.base() + 'files/' + t['cover']))
                                          for t in items[(page - 1) * num:page * num]])


def template_addr(p, h):
    t = next((t for t in DATA['templates'] if str(t['id']) == p.get('goodsId', p.get('id'))), None)
    if t is None:
        return dict(code=0, msg='模板不存在')
    return dict(code=200, msg='成功', data=dict(downAddr=h.base() + 'files/template-%d%s' % (t['id'], os.path.splitext(t['file'])[1])))


ROUTES = {'/api/queryConfigByKey': query_config, '/api/getPolicy': get_policy, '/api/doRegister': do_register,
          '/api/dologin': do_login, '/api/updatePsw': update_psw, '/api/delAccount': del_account,
          '/api/saveContact': save_contact, '/api/uploadImage': upload_image, '/api/getVipGoods': get_vip_goods,
          '/api/openVip': open_vip, '/v1/goods/lists': template_list, '/v1/down/addr': template_addr}
TYPES = {'.png': 'image/png', '.jpg': 'image/jpeg', '.rtf': 'application/rtf'}


class Handler(BaseHTTPRequestHandler):
    def base(self):
        return 'http://%s/' % self.headers.get('Host', '%s:%d' % self.server.server_address)

    def params(self, url):
        p, self.uploads = dict(parse_qsl(url.query, keep_blank_values=True)), []
        size = int(self.headers.get('Content-Length') or 0)
        body, kind = self.rfile.read(size) if size else b'', self.headers.get('Content-Type', '')
        if kind.startswith('application/x-www-form-urlencoded'):
            p.update(parse_qsl(body.decode('utf-8'), keep_blank_values=True))
        elif kind.startswith('multipart/form-data'):
            msg = email.message_from_bytes(b'Content-Type: ' + kind.encode() + b'\r\n\r\n' + body, policy=email.policy.HTTP)
            for part in msg.iter_parts():
                name, data = part.get_param('name', header='content-disposition'), part.get_payload(decode=True)
                if part.get_filename() is not None:
                    self.uploads.append((part.get_filename(), data)) if name == 'file' else None
                else:
                    p[name] = data.decode('utf-8')
        return p

    def send(self, status, data, kind):
        self.send_response(status)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def file(self, path):
        m = re.fullmatch(r'/files/template-(\d+)\.\w+', path)
        if m:
            t = next((t for t in DATA['templates'] if t['id'] == int(m.group(1))), None)
            path = '/files/' + t['file'] if t else path
        folder, name = (FILES, path[7:]) if path.startswith('/files/') else (os.path.join(STATE, 'uploads'), path[9:])
        full = os.path.join(folder, name)
        if '/' in name or name.startswith('.') or not os.path.isfile(full):
            return self.send(404, b'not found', 'text/plain')
        with open(full, 'rb') as f:
            self.send(200, f.read(), TYPES.get(os.path.splitext(name)[1], 'application/octet-stream'))

    def handle_any(self):
        url = urlsplit(self.path)
        if url.path.startswith(('/files/', '/uploads/')):
            return self.file(url.path)
        route = ROUTES.get(url.path)
        if route is None:
            return self.send(404, json.dumps(fail('接口不存在')).encode(), 'application/json')
        try:
            answer = route(self.params(url), self)
        except (ValueError, KeyError) as e:
            answer = fail('参数错误: %s' % e)
        self.send(200, json.dumps(answer, ensure_ascii=False).encode('utf-8'), 'application/json; charset=utf-8')

    do_GET = do_POST = handle_any

    def log_message(self, *args):
        pass


def main():
    global STATE
    args = argparse.ArgumentParser()
    args.add_argument('--port', type=int, default=8765)
    args.add_argument('--state', default=os.path.join(HERE, 'state'))
    a = args.parse_args()
    STATE = a.state
    os.makedirs(STATE, exist_ok=True)
    server = ThreadingHTTPServer(('127.0.0.1', a.port), Handler)
    print('listening on http://127.0.0.1:%d/' % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
