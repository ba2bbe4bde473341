//! Transfers: intents (create, view, cancel) and signing of EVM (EIP-1559 / EIP-155) and TRON
//! transactions, native coins or USDT.

use std::collections::BTreeMap;
use std::sync::{Mutex, MutexGuard};
use std::time::{SystemTime, UNIX_EPOCH};

use sha2::{Digest, Sha256};

use crate::error::WalletError;
use crate::ffi::{call, lift_secret, lift_string, Reader, RustBuffer, RustCallStatus, Writer};
use crate::keys::{self, NetworkId};
use crate::{hexs, session, vault};

const INTENT_TTL_MS: u64 = 5 * 60 * 1000;
const USDT_ETH: &str = "dAC17F958D2ee523a2206206994597C13D831ec7";
const USDT_BSC: &str = "55d398326f99059fF775485246999027B3197955";
const USDT_TRON: &str = "TR7NHqjeKQxGTCi8q8ZY4pL8otSzgjLj6t";
const TRANSFER_SELECTOR: [u8; 4] = [0xa9, 0x05, 0x9c, 0xbb];

/// AssetId in the binding's order (wire value = ordinal + 1).
#[derive(Clone, Copy, PartialEq, Eq)]
enum Asset {
    EthNative,
    BnbNative,
    TrxNative,
    UsdtEth,
    UsdtBsc,
    UsdtTron,
}

impl Asset {
    fn from_wire(v: i32) -> Result<Self, WalletError> {
        use Asset::*;
        let all = [EthNative, BnbNative, TrxNative, UsdtEth, UsdtBsc, UsdtTron];
        (1..=6).contains(&v).then(|| all[v as usize - 1]).ok_or_else(|| WalletError::input("asset"))
    }
    fn network(self) -> NetworkId {
        match self {
            Asset::EthNative | Asset::UsdtEth => NetworkId::Ethereum,
            Asset::BnbNative | Asset::UsdtBsc => NetworkId::Bsc,
            Asset::TrxNative | Asset::UsdtTron => NetworkId::Tron,
        }
    }
    fn decimals(self) -> u32 {
        match self {
            Asset::EthNative | Asset::BnbNative | Asset::UsdtBsc => 18,
            Asset::TrxNative | Asset::UsdtEth | Asset::UsdtTron => 6,
        }
    }
    fn is_token(self) -> bool {
        matches!(self, Asset::UsdtEth | Asset::UsdtBsc | Asset::UsdtTron)
    }
}

/// Network name, chain id, coin symbol and coin decimals.
fn chain(net: NetworkId) -> (&'static str, u64, &'static str, u32) {
    match net {
        NetworkId::Ethereum => ("ethereum", 1, "ETH", 18),
        NetworkId::Bsc => ("bsc", 56, "BNB", 18),
        NetworkId::Tron => ("tron", 728126428, "TRX", 6),
    }
}

// ---------------------------------------------------------------- amounts

fn digits(s: &str) -> bool {
    s.bytes().all(|b| b.is_ascii_digit())
}

/// A positive decimal string with at most `dec` decimals, in base units.
fn parse_amount(s: &str, dec: u32) -> Result<u128, WalletError> {
    let (int, frac) = s.split_once('.').unwrap_or((s, ""));
    if int.is_empty() || !digits(int) || !digits(frac) || (s.contains('.') && frac.is_empty()) {
        return Err(WalletError::input("amount"));
    }
    if frac.len() > dec as usize {
        return Err(WalletError::input("amount_decimals"));
    }
    let v: u128 = format!("{int}{frac:0<w$}", w = dec as usize).parse().map_err(|_| WalletError::input("amount"))?;
    if v == 0 {
        return Err(WalletError::input("amount"));
    }
    Ok(v)
}

/// Base units as a decimal string, trailing zeros trimmed.
fn format_units(v: u128, dec: u32) -> String {
    let s = format!("{v:0>w$}", w = dec as usize + 1);
    let (int, frac) = s.split_at(s.len() - dec as usize);
    match frac.trim_end_matches('0') {
        "" => int.to_string(),
        f => format!("{int}.{f}"),
    }
}

/// A decimal integer of wei.
fn parse_wei(s: &str) -> Result<u128, WalletError> {
    if s.is_empty() || !digits(s) {
        return Err(WalletError::input("fee"));
    }
    s.parse().map_err(|_| WalletError::input("fee"))
}

// ---------------------------------------------------------------- records from the binding

struct EvmFee {
    eip1559: bool,
    gas_limit: u64,
    max_fee: u128,
    priority_fee: u128,
    gas_price: u128,
    nonce: u64,
    chain_id: u64,
}

struct TronMeta {
    ref_bytes: Vec<u8>,
    ref_hash: Vec<u8>,
    expiration: i64,
    timestamp: i64,
    fee_limit: i64,
    chain_id: u64,
}

/// Option<EvmFeeDto>; only the prices the fee mode uses must parse.
fn read_evm_fee(buf: &[u8]) -> Result<Option<EvmFee>, WalletError> {
    let mut r = Reader::new(buf);
    if r.read_u8()? == 0 {
        return Ok(None);
    }
    let (eip1559, gas_limit) = (r.read_bool()?, r.read_u64()?);
    let (max_fee, priority_fee, gas_price) = (r.read_string()?, r.read_string()?, r.read_string()?);
    let (nonce, chain_id) = (r.read_u64()?, r.read_u64()?);
    let (max_fee, priority_fee, gas_price) = if eip1559 {
        (parse_wei(&max_fee)?, parse_wei(&priority_fee)?, 0)
    } else {
        (0, 0, parse_wei(&gas_price)?)
    };
    if gas_limit == 0 || priority_fee > max_fee {
        return Err(WalletError::input("fee"));
    }
    r.finish()?;
    Ok(Some(EvmFee { eip1559, gas_limit, max_fee, priority_fee, gas_price, nonce, chain_id }))
}

/// Option<TronMetaDto>; ref block bytes are 2 bytes, the ref block hash 8.
fn read_tron_meta(buf: &[u8]) -> Result<Option<TronMeta>, WalletError> {
    let mut r = Reader::new(buf);
    if r.read_u8()? == 0 {
        return Ok(None);
    }
    let hex = |s: String, n: usize| hexs::decode(&s).filter(|b| b.len() == n).ok_or_else(|| WalletError::input("ref_block"));
    let (ref_bytes, ref_hash) = (hex(r.read_string()?, 2)?, hex(r.read_string()?, 8)?);
    let (expiration, timestamp, fee_limit) = (r.read_i64()?, r.read_i64()?, r.read_i64()?);
    let chain_id = r.read_u64()?;
    r.finish()?;
    if expiration <= 0 || timestamp < 0 || fee_limit < 0 {
        return Err(WalletError::input("tron_meta"));
    }
    Ok(Some(TronMeta { ref_bytes, ref_hash, expiration, timestamp, fee_limit, chain_id }))
}

// ---------------------------------------------------------------- addresses

/// 0x + 40 hex digits (mixed case must pass EIP-55): the 20 bytes.
fn parse_evm_address(s: &str) -> Result<Vec<u8>, WalletError> {
    let bytes = if keys::evm_address_checksum_ok(s) { hexs::decode(&s[2..]) } else { None };
    bytes.ok_or_else(|| WalletError::input("to_address"))
}

/// Base58check with prefix 0x41: the 21 bytes.
fn parse_tron_address(s: &str) -> Result<Vec<u8>, WalletError> {
    keys::tron_address_decode(s).map(|a| a.to_vec()).ok_or_else(|| WalletError::input("to_address"))
}

// ---------------------------------------------------------------- intents

enum Params {
    Evm(EvmFee),
    Tron(TronMeta),
}

struct Intent {
    session: u64,
    asset: Asset,
    account: u32,
    from: String,
    to: String,
    to_raw: Vec<u8>,
    amount: u128,
    fee: u128,
    params: Params,
    expires_at_ms: u64,
}

static INTENTS: Mutex<BTreeMap<u64, Intent>> = Mutex::new(BTreeMap::new());

fn now_ms() -> u64 {
    SystemTime::now().duration_since(UNIX_EPOCH).map_or(0, |d| d.as_millis() as u64)
}

/// The store, with expired intents dropped.
fn intents() -> MutexGuard<'static, BTreeMap<u64, Intent>> {
    let mut m = INTENTS.lock().unwrap_or_else(|e| e.into_inner());
    let now = now_ms();
    m.retain(|_, i| i.expires_at_ms > now);
    m
}

/// TransferIntentView record.
fn view(id: u64, i: &Intent) -> Vec<u8> {
    let (name, _, coin, coin_dec) = chain(i.asset.network());
    let amount = format_units(i.amount, i.asset.decimals());
    let fee = format_units(i.fee, coin_dec);
    let total = if i.asset.is_token() {
        format!("{amount} USDT + {fee} {coin}")
    } else {
        format_units(i.amount + i.fee, coin_dec)
    };
    let mut w = Writer::new();
    w.put_u64(id);
    w.put_string(name);
    w.put_i32(i.asset as i32 + 1);
    for s in [i.from.as_str(), &i.to, &amount, &fee, coin, &total] {
        w.put_string(s);
    }
    w.put_u64(i.expires_at_ms);
    w.into_vec()
}

fn create(
    session_id: u64,
    asset: Asset,
    account: u32,
    to: &str,
    amount: &str,
    evm: Option<EvmFee>,
    tron: Option<TronMeta>,
) -> Result<Vec<u8>, WalletError> {
    let net = asset.network();
    let (_, chain_id, _, _) = chain(net);
    let from = session::with_session(session_id, |s| {
        let count = if net == NetworkId::Tron { s.info.tron_accounts } else { s.info.evm_accounts };
        if account >= count {
            return Err(WalletError::input("account_index"));
        }
        let key = keys::derive_private_key(&s.seed, net, account)?;
        Ok(keys::address(net, &key))
    })?;
    let to = to.trim();
    let to_raw = if net == NetworkId::Tron { parse_tron_address(to)? } else { parse_evm_address(to)? };
    let amount = parse_amount(amount.trim(), asset.decimals())?;
    let (params, fee) = if net == NetworkId::Tron {
        let m = tron.ok_or_else(|| WalletError::input("tron_meta"))?;
        if m.chain_id != chain_id {
            return Err(WalletError::input("chain_mismatch"));
        }
        if asset == Asset::TrxNative && amount > i64::MAX as u128 {
            return Err(WalletError::input("amount"));
        }
        let fee = m.fee_limit as u128;
        (Params::Tron(m), fee)
    } else {
        let f = evm.ok_or_else(|| WalletError::input("evm_fee"))?;
        if f.chain_id != chain_id {
            return Err(WalletError::input("chain_mismatch"));
        }
        let price = if f.eip1559 { f.max_fee } else { f.gas_price };
        let fee = price.checked_mul(f.gas_limit as u128).ok_or_else(|| WalletError::input("fee"))?;
        (Params::Evm(f), fee)
    };
    if !asset.is_token() && amount.checked_add(fee).is_none() {
        return Err(WalletError::input("amount"));
    }
    let intent = Intent {
        session: session_id,
        asset,
        account,
        from,
        to: to.to_string(),
        to_raw,
        amount,
        fee,
        params,
        expires_at_ms: now_ms() + INTENT_TTL_MS,
    };
    let mut store = intents();
    let id = crate::fresh_id(&store)?;
    let out = view(id, &intent);
    store.insert(id, intent);
    Ok(out)
}

/// Checks the PIN and signs; the intent is used up once the PIN has been checked.
fn confirm(session_id: u64, intent_id: u64, pin: &str) -> Result<Vec<u8>, WalletError> {
    session::with_session(session_id, |s| {
        if !intents().get(&intent_id).is_some_and(|i| i.session == session_id) {
            return Err(WalletError::TokenInvalid);
        }
        let pin_ok = vault::check_pin(&s.vault, pin);
        let intent = intents().remove(&intent_id).ok_or(WalletError::TokenInvalid)?;
        pin_ok?;
        let net = intent.asset.network();
        let key = keys::derive_private_key(&s.seed, net, intent.account)?;
        let (txid, raw, sig) = match &intent.params {
            Params::Evm(f) => sign_evm(&intent, f, &key)?,
            Params::Tron(m) => sign_tron(&intent, m, &key)?,
        };
        let mut w = Writer::new();
        for v in [chain(net).0, txid.as_str(), &raw, &sig] {
            w.put_string(v);
        }
        Ok(w.into_vec())
    })
}

// ---------------------------------------------------------------- EVM

fn trim_zeros(b: &[u8]) -> &[u8] {
    &b[b.iter().take_while(|&&x| x == 0).count()..]
}

fn rlp_len(len: usize, base: u8) -> Vec<u8> {
    if len < 56 {
        return vec![base + len as u8];
    }
    let be = (len as u64).to_be_bytes();
    let be = trim_zeros(&be);
    let mut out = vec![base + 55 + be.len() as u8];
    out.extend_from_slice(be);
    out
}

fn rlp_bytes(b: &[u8]) -> Vec<u8> {
    if b.len() == 1 && b[0] < 0x80 {
        return b.to_vec();
    }
    let mut out = rlp_len(b.len(), 0x80);
    out.extend_from_slice(b);
    out
}

fn rlp_uint(v: u128) -> Vec<u8> {
    rlp_bytes(trim_zeros(&v.to_be_bytes()))
}

fn rlp_list(items: &[Vec<u8>]) -> Vec<u8> {
    let body = items.concat();
    let mut out = rlp_len(body.len(), 0xc0);
    out.extend(body);
    out
}

/// ABI call data of transfer(address, uint256); `to` is the 20-byte account.
fn erc20_transfer(to: &[u8], amount: u128) -> Vec<u8> {
    let mut d = TRANSFER_SELECTOR.to_vec();
    d.extend([0u8; 12]);
    d.extend_from_slice(to);
    d.extend([0u8; 16]);
    d.extend(amount.to_be_bytes());
    d
}

/// Returns (txid, raw, signature) as 0x-prefixed hex.
fn sign_evm(i: &Intent, f: &EvmFee, key: &[u8; 32]) -> Result<(String, String, String), WalletError> {
    let (to, value, data) = match i.asset {
        Asset::UsdtEth | Asset::UsdtBsc => {
            let c = if i.asset == Asset::UsdtEth { USDT_ETH } else { USDT_BSC };
            let c = hexs::decode(c).ok_or_else(|| WalletError::Internal("usdt".into()))?;
            (c, 0, erc20_transfer(&i.to_raw, i.amount))
        }
        _ => (i.to_raw.clone(), i.amount, Vec::new()),
    };
    let chain_id = f.chain_id as u128;
    let head = if f.eip1559 {
        vec![rlp_uint(chain_id), rlp_uint(f.nonce as u128), rlp_uint(f.priority_fee), rlp_uint(f.max_fee)]
    } else {
        vec![rlp_uint(f.nonce as u128), rlp_uint(f.gas_price)]
    };
    let mut fields = [head, vec![rlp_uint(f.gas_limit as u128), rlp_bytes(&to), rlp_uint(value), rlp_bytes(&data)]].concat();
    // Type 2 is 0x02 || rlp(...); legacy signs over the EIP-155 suffix (chainId, 0, 0).
    let typed = |fields: &[Vec<u8>]| [&[2u8][..], &rlp_list(fields)].concat();
    let unsigned = if f.eip1559 {
        fields.push(rlp_list(&[]));
        typed(&fields)
    } else {
        rlp_list(&[&fields[..], &[rlp_uint(chain_id), rlp_uint(0), rlp_uint(0)]].concat())
    };
    let (sig, recid) = keys::sign_recoverable(key, &keys::keccak256(&unsigned))?;
    let v = if f.eip1559 { recid as u128 } else { recid as u128 + 35 + 2 * chain_id };
    fields.extend([rlp_uint(v), rlp_bytes(trim_zeros(&sig[..32])), rlp_bytes(trim_zeros(&sig[32..]))]);
    let raw = if f.eip1559 { typed(&fields) } else { rlp_list(&fields) };
    let hex = |b: &[u8]| format!("0x{}", hexs::encode(b));
    Ok((hex(&keys::keccak256(&raw)), hex(&raw), hex(&[&sig[..], &[recid]].concat())))
}

// ---------------------------------------------------------------- TRON (protobuf)

fn pb_varint(out: &mut Vec<u8>, mut v: u64) {
    while v >= 0x80 {
        out.push(v as u8 | 0x80);
        v >>= 7;
    }
    out.push(v as u8);
}

fn pb_uint(out: &mut Vec<u8>, field: u64, v: u64) {
    pb_varint(out, field << 3);
    pb_varint(out, v);
}

fn pb_bytes(out: &mut Vec<u8>, field: u64, b: &[u8]) {
    pb_varint(out, field << 3 | 2);
    pb_varint(out, b.len() as u64);
    out.extend_from_slice(b);
}

/// Returns (txid, signed Transaction, signature) as plain hex.
fn sign_tron(i: &Intent, m: &TronMeta, key: &[u8; 32]) -> Result<(String, String, String), WalletError> {
    let owner = parse_tron_address(&i.from)?;
    let mut param = Vec::new();
    pb_bytes(&mut param, 1, &owner);
    let (kind, name) = if i.asset == Asset::UsdtTron {
        let usdt = parse_tron_address(USDT_TRON)?;
        pb_bytes(&mut param, 2, &usdt);
        pb_bytes(&mut param, 4, &erc20_transfer(&i.to_raw[1..], i.amount));
        (31, "TriggerSmartContract")
    } else {
        pb_bytes(&mut param, 2, &i.to_raw);
        pb_uint(&mut param, 3, i.amount as u64);
        (1, "TransferContract")
    };
    let mut any = Vec::new();
    pb_bytes(&mut any, 1, format!("type.googleapis.com/protocol.{name}").as_bytes());
    pb_bytes(&mut any, 2, &param);
    let mut contract = Vec::new();
    pb_uint(&mut contract, 1, kind);
    pb_bytes(&mut contract, 2, &any);
    let mut raw = Vec::new();
    pb_bytes(&mut raw, 1, &m.ref_bytes);
    pb_bytes(&mut raw, 4, &m.ref_hash);
    pb_uint(&mut raw, 8, m.expiration as u64);
    pb_bytes(&mut raw, 11, &contract);
    pb_uint(&mut raw, 14, m.timestamp as u64);
    if m.fee_limit > 0 {
        pb_uint(&mut raw, 18, m.fee_limit as u64);
    }
    let txid: [u8; 32] = Sha256::digest(&raw).into();
    let (rs, recid) = keys::sign_recoverable(key, &txid)?;
    let sig = [&rs[..], &[27 + recid]].concat();
    let mut tx = Vec::new();
    pb_bytes(&mut tx, 1, &raw);
    pb_bytes(&mut tx, 2, &sig);
    Ok((hexs::encode(&txid), hexs::encode(&tx), hexs::encode(&sig)))
}

// ---------------------------------------------------------------- exports

#[no_mangle]
#[allow(clippy::too_many_arguments)]
pub extern "C" fn uniffi_wallet_core_fn_func_create_transfer_intent(
    session_id: u64,
    asset: RustBuffer,
    account_index: u32,
    to: RustBuffer,
    amount: RustBuffer,
    evm_fee: RustBuffer,
    tron_meta: RustBuffer,
    status: &mut RustCallStatus,
) -> RustBuffer {
    call(status, RustBuffer::empty(), || {
        let (asset, evm_fee, tron_meta) = unsafe { (asset.into_vec(), evm_fee.into_vec(), tron_meta.into_vec()) };
        let (to, amount) = (lift_string(to), lift_string(amount));
        let mut r = Reader::new(&asset);
        let asset = Asset::from_wire(r.read_i32()?)?;
        r.finish()?;
        let (evm, tron) = (read_evm_fee(&evm_fee)?, read_tron_meta(&tron_meta)?);
        create(session_id, asset, account_index, &to?, &amount?, evm, tron).map(RustBuffer::from_vec)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_wallet_core_fn_func_transfer_intent_view(intent_id: u64, status: &mut RustCallStatus) -> RustBuffer {
    call(status, RustBuffer::empty(), || {
        let store = intents();
        let i = store.get(&intent_id).ok_or(WalletError::TokenInvalid)?;
        Ok(RustBuffer::from_vec(view(intent_id, i)))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_wallet_core_fn_func_cancel_transfer_intent(intent_id: u64, status: &mut RustCallStatus) {
    call(status, (), || {
        intents().remove(&intent_id);
        Ok(())
    })
}

#[no_mangle]
pub extern "C" fn uniffi_wallet_core_fn_func_confirm_and_sign_transfer(
    session_id: u64,
    intent_id: u64,
    pin: RustBuffer,
    status: &mut RustCallStatus,
) -> RustBuffer {
    call(status, RustBuffer::empty(), || {
        confirm(session_id, intent_id, &lift_secret(pin)?).map(RustBuffer::from_vec)
    })
}
